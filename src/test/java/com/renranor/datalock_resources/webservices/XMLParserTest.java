package com.renranor.datalock_resources.webservices;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class XMLParserTest {

    @Test
    public void aReplyThatIsNotXmlGivesAnEmptyDocument() {
        XMLParser parser = new XMLParser();
        Document doc = parser.getDomElement("<html><body>Service unavailable");
        assertEquals(0, doc.getChildNodes().getLength());
        assertEquals(0, doc.getElementsByTagName("GeneralAnswer").getLength());
    }

    @Test
    public void getValueReadsATagAndGivesEmptyTextForAMissingOne() {
        XMLParser parser = new XMLParser();
        Element answer = (Element) parser.getDomElement(
                "<?xml version=\"1.0\"?><GeneralAnswer><Ok>true</Ok></GeneralAnswer>")
                .getElementsByTagName("GeneralAnswer").item(0);
        assertEquals("true", parser.getValue(answer, "Ok"));
        assertEquals("", parser.getValue(answer, "Message"));
    }
}
