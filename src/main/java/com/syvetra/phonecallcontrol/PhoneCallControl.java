/*
 * Contract for the call blocking module: it manages the user's block list, answers blocked-state
 * and limit queries, and reports blocked contacts and unknown numbers. Change notifications carry
 * a ChangeType under CHANGE_TYPE_KEY.
 */
package com.syvetra.phonecallcontrol;

import com.syvetra.corporatecommons.ModuleContract;
import com.syvetra.phonecallcontrol.models.BlockedContactModel;
import com.syvetra.phonecallcontrol.models.CallBlockListItemModel;

import java.util.List;

public interface PhoneCallControl extends ModuleContract {
    String CHANGE_TYPE_KEY = "CHANGE_TYPE";

    // Change type sent in the notification Bundle
    enum ChangeType {
        ALL,
        USER_BLOCKS,
        BLOCKS
    }

    String UNKNOWN_NUMBERS_KEY = "UNKNONWN_NUMBERS";

    /**
     * Used as the calling number when an incoming call reports none.
     */
    String PRIVATE_NUMBER_KEY = "PRIVATE_NUMBER";

    /**
     * PhoneCallControlModule compares these constants by ordinal against the stored item type, so
     * reordering them changes which stored types match.
     */
    enum NumberKind {
        UNKNOWN,
        CONTACT,
        HIDE,
        NUMBER
    }

    void setFilter(String numberToCheck);

    void removeBlockedNumbers(List<CallBlockListItemModel> blocks);

    boolean addBlockedNumber(CallBlockListItemModel block);

    boolean hasBlockedNumberOfType(NumberKind type);

    void removeBlockedNumber(CallBlockListItemModel block);

    boolean isBlocked(CallBlockListItemModel block);


    /**
     * @return list of blocked contacts
     */

    List<BlockedContactModel> hasChangedCacheValues();

    List<CallBlockListItemModel> getUserBlockList();

    int getUserBlockCount();

    int getMaxBlocks();

    int getTypeCount();

    List<String> getUnknownNumbers();
}
