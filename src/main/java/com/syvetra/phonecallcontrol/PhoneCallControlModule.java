/*
 * In-memory implementation of PhoneCallControl that keeps the user block list in a plain ArrayList
 * and reports fixed values for limits, type count and blocked-contact history. Each add or remove
 * method changes the list and then dispatches a USER_BLOCKS change Bundle through the ModulesBase
 * notification path. The single instance comes from getInstance, which runs initialize once, right
 * after construction. Only getInstance is synchronized; the list itself has no locking.
 */
package com.syvetra.phonecallcontrol;

import android.os.Bundle;

import com.syvetra.corporatecommons.ModulesBase;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.phonecallcontrol.models.BlockedContactModel;
import com.syvetra.phonecallcontrol.models.CallBlockListItemModel;
import com.syvetra.whitemark.IdsWhiteMark;

import java.util.ArrayList;
import java.util.List;

public class PhoneCallControlModule extends ModulesBase implements PhoneCallControl {
    private static PhoneCallControlModule INSTANCE = null;
    /**
     * getUserBlockList hands out this same list, so changes made through it skip the change
     * notification.
     */
    private List<CallBlockListItemModel> blockedNumbers = new ArrayList<>();
    private boolean loaded = false;

    private PhoneCallControlModule() {
        super(IdsWhiteMark.HAS_PHONE_CALL_CONTROL, PreferenceKeys.phoneCallControlActive,
                PreferenceKeys.licenseModulesPhoneControl, "com.syvetra.phonecall.MESSAGE_PHONE_CALL_CHANGED");
    }

    @Override
    public void initialize() {

    }

    public static synchronized PhoneCallControlModule getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PhoneCallControlModule();
            INSTANCE.initialize();
        }
        return INSTANCE;
    }

    @Override
    public boolean isPurchasable() {
        return false;
    }

    @Override
    public void onChange() {

    }

    @Override
    public void onChangeGrouping() {

    }

    @Override
    public int getUserBlockCount() {
        return blockedNumbers.size();
    }

    @Override
    public int getMaxBlocks() {
        // Fixed at 5; addBlockedNumber does not check this limit.
        return 5;
    }

    @Override
    public int getTypeCount() {
        return 1;
    }

    /**
     * Builds a new list on each call with two fixed entries, ids "1" and "2", which share one
     * number and each carry the same three block timestamps.
     */
    @Override
    public List<BlockedContactModel> hasChangedCacheValues() {
        List<BlockedContactModel> list = new ArrayList<>();
        BlockedContactModel model1 = new BlockedContactModel();
        model1.contactId = "1";
        model1.name = "John Doe";
        model1.number = "555010100";
        model1.getBlockDates().add(1406145184L);
        model1.getBlockDates().add(1490145184L);
        model1.getBlockDates().add(1496145184L);
        list.add(model1);
        BlockedContactModel model2 = new BlockedContactModel();
        model2.contactId = "2";
        model2.name = "Jane Roe";
        model2.number = "555010100";
        model2.getBlockDates().add(1406145184L);
        model2.getBlockDates().add(1490145184L);
        model2.getBlockDates().add(1496145184L);
        list.add(model2);

        return list;
    }

    @Override
    public List<CallBlockListItemModel> getUserBlockList() {
        return blockedNumbers;
    }

    @Override
    public boolean addBlockedNumber(CallBlockListItemModel block) {
        // Appends without checking for duplicates or the maximum, so the result is always true and
        // the same block can appear twice.
        blockedNumbers.add(block);
        // When a block is added, dispatch notifications
        Bundle msgData = new Bundle();
        msgData.putSerializable(CHANGE_TYPE_KEY, ChangeType.USER_BLOCKS);
        dispatchNotification(msgData);
        return true;
    }

    @Override
    public void removeBlockedNumber(CallBlockListItemModel block) {
        // When a block is removed, dispatch notifications
        Bundle msgData = new Bundle();
        msgData.putSerializable(CHANGE_TYPE_KEY, ChangeType.USER_BLOCKS);
        // Removal uses the model's equals, and the notification is dispatched even when nothing
        // matched.
        blockedNumbers.remove(block);
        dispatchNotification(msgData);
    }

    @Override
    public void removeBlockedNumbers(List<CallBlockListItemModel> blocks) {
        // When blocks are removed, dispatch notifications
        Bundle msgData = new Bundle();
        msgData.putSerializable(CHANGE_TYPE_KEY, ChangeType.USER_BLOCKS);
        blockedNumbers.removeAll(blocks);
        dispatchNotification(msgData);
    }

    @Override
    public boolean isBlocked(CallBlockListItemModel block) {
        boolean bFound = false;
        for (CallBlockListItemModel blockedNum : blockedNumbers) {
            // Matches by number text only, so an item with the same number but a different type
            // counts as blocked. block.number must not be null.
            if (blockedNum.number.contentEquals(block.number)) {
                bFound = true;
                break;
            }
        }
        return bFound;
    }

    @Override
    public boolean hasBlockedNumberOfType(NumberKind type) {
        boolean bFound = false;
        for (CallBlockListItemModel blockedNum : blockedNumbers) {
            // Compares the stored type to the enum ordinal; for example, NumberKind.CONTACT
            // matches items whose getType() returns 1.
            if (blockedNum.getType() == type.ordinal()) {
                bFound = true;
                break;
            }
        }
        return bFound;
    }

    @Override
    public void setFilter(String number) {
    }

    /**
     * Returns a new empty list on each call.
     */
    @Override
    public List<String> getUnknownNumbers() {
        return new ArrayList<>();
    }

}
