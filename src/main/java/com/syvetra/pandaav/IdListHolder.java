/*
 * Declares getting and setting a list of Long ids on an implementing object.
 */
package com.syvetra.pandaav;

import java.util.List;

public interface IdListHolder {
    void setIds(List<Long> ids);
    List<Long> getIds();
}
