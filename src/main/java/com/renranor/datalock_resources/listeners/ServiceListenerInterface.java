/*
 * Single callback that passes an Intent to its implementer on each update.
 */
package com.renranor.datalock_resources.listeners;

import android.content.Intent;

public interface ServiceListenerInterface {
    void onUpdate(Intent intent);
}
