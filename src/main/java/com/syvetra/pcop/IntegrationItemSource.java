/*
 * Declares a source that accepts lists of service response items and can describe itself.
 */
package com.syvetra.pcop;

import java.util.ArrayList;

public interface IntegrationItemSource {
    boolean acceptItems(ArrayList<ServiceBroker.ResponseItem> arrayResponseItems);
    String getDescription();
}
