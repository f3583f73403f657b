/*
 * Keeps one grouped blocked-contact row in step with a BlockedContactModel. setItem stores and
 * observes the model, onFieldChange sets one dirtyFlags bit for each reported property, and
 * executeBindings takes and clears those bits and updates only the views whose masks they touch.
 * The block-date list fills countText, the image chooses between photoView and iconView, and
 * getNumber, or else getNickname, fills nameText. getNickname fills detailText under a visibility
 * rule on number, nickname and type, and isSelected switches between arrowView and checkView.
 * dirtyFlags is shared by the setters and executeBindings under the instance lock, and the static
 * inflate and bind methods build an instance, refusing a root view that lacks this layout's tag.
 */
package com.syvetra.pandaav.callblocks;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.syvetra.phonecallcontrol.models.BlockedContactModel;
import com.syvetra.pcop.R;
import com.syvetra.utils.ImageViewBindings;

import java.util.ArrayList;

public class PhoneCallBlocksGroupItemBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Slot 8 of the bindings array is the header icon layout, which is found by id instead of by a
     * binding tag.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * The bound model. It is null until setItem is called, and executeBindings then treats it as
     * empty: count "0", photo GONE, icon shown, no name, detail GONE, check shown and arrow GONE.
     */
    private BlockedContactModel item;
    /**
     * Pending-change bits: 1 whole item, 2 getBlockDates, 4 getImage, 8 getNumber, 16 getNickname,
     * 32 getType, 64 isSelected, 128 full refresh. A view's mask is 128|1 plus the bits of what it
     * reads, for example 131 for the count and 193 for the check and arrow. The field starts with
     * all bits set, and the constructor's invalidateAll replaces that with 128.
     */
    private long dirtyFlags = -1L;
    /**
     * Public and only looked up; executeBindings never writes to it.
     */
    public final FrameLayout headerIconLayout;
    private final LinearLayout rootLayout;
    private final TextView countText;
    private final ImageView iconView;
    private final RoundedImageView photoView;
    private final TextView nameText;
    private final TextView detailText;
    private final ImageView checkView;
    private final ImageView arrowView;

    static {
        sViewsWithIds.put(R.id.IDialogHeaderIcon_layout, 8);
    }

    public PhoneCallBlocksGroupItemBinding(DataBindingComponent bindingComponent, View view) {
        // The 1 declares one observable local field, which is the item under id 0.
        super(bindingComponent, view, 1);
        // Gathers the 9 views into an array by binding slot, with slot 8 resolved through
        // sViewsWithIds.
        Object[] bindings = mapBindings(bindingComponent, view, 9, sIncludes, sViewsWithIds);
        // The header layout was found by id, so unlike the views below it has no binding tag to
        // clear.
        this.headerIconLayout = (FrameLayout) bindings[8];
        this.rootLayout = (LinearLayout) bindings[0];
        // The layout tag that located this view is cleared once the view is held in a field; the
        // same holds for each view below.
        this.rootLayout.setTag(null);
        this.countText = (TextView) bindings[1];
        this.countText.setTag(null);
        this.iconView = (ImageView) bindings[2];
        this.iconView.setTag(null);
        this.photoView = (RoundedImageView) bindings[3];
        this.photoView.setTag(null);
        this.nameText = (TextView) bindings[4];
        this.nameText.setTag(null);
        this.detailText = (TextView) bindings[5];
        this.detailText.setTag(null);
        this.checkView = (ImageView) bindings[6];
        this.checkView.setTag(null);
        this.arrowView = (ImageView) bindings[7];
        this.arrowView.setTag(null);
        setRootTag(view);
        // Marks everything dirty so the first pass fills every view.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 128 is part of every view mask (131, 133, 145, 153, 185, 193), so this one bit
            // rewrites the whole row.
            this.dirtyFlags = 128L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.dirtyFlags != 0L) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        switch (variableId) {
            case 14:
                setItem((BlockedContactModel) variable);
                return true;
            default:
                return false;
        }
    }

    public void setItem(BlockedContactModel Item) {
        // Moves observation for local field 0 to the new item, so that item's property changes
        // reach onFieldChange.
        updateRegistration(0, Item);
        this.item = Item;
        synchronized (this) {
            // Bit 1 is in every view mask, so a new item refreshes all views on the next pass.
            this.dirtyFlags |= 1L;
        }
        notifyPropertyChanged(14);
        super.requestRebind();
    }

    public BlockedContactModel getItem() {
        return this.item;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onItemChanged((BlockedContactModel) object, fieldId);
        }
        return false;
    }

    /**
     * Id 0 means the whole object changed. Ids 4, 10, 16, 7, 11 and 12 each set the bit that the
     * masks in executeBindings tie to isSelected, getBlockDates, getType, getImage, getNumber and
     * getNickname, in that order. Any other id returns false and schedules nothing.
     */
    private boolean onItemChanged(BlockedContactModel item, int fieldId) {
        switch (fieldId) {
            case 0:
                synchronized (this) {
                    this.dirtyFlags |= 1L;
                }
                return true;
            case 4:
                synchronized (this) {
                    this.dirtyFlags |= 64L;
                }
                return true;
            case 10:
                synchronized (this) {
                    this.dirtyFlags |= 2L;
                }
                return true;
            case 16:
                synchronized (this) {
                    this.dirtyFlags |= 32L;
                }
                return true;
            case 7:
                synchronized (this) {
                    this.dirtyFlags |= 4L;
                }
                return true;
            case 11:
                synchronized (this) {
                    this.dirtyFlags |= 8L;
                }
                return true;
            case 12:
                synchronized (this) {
                    this.dirtyFlags |= 16L;
                }
                return true;
        }
        return false;
    }

    /**
     * Snapshots and clears the dirty bits under the lock, so a change during this pass sets fresh
     * bits and is handled by a later pass. Local bits above 128 record which branch each condition
     * took and gate the lazy reads that follow. Each view is written only when its mask overlaps
     * the snapshot.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags2;
        synchronized (this) {
            dirtyFlags2 = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        int photoViewVisibility = 0;
        Drawable photoDrawable = null;
        boolean itemPhotoNotNull = false;
        String blockCountString = null;
        ArrayList<Long> itemBlockDates = null;
        String nameString = null;
        boolean moreThan99Blocks = false;
        boolean blockDatesNotNull = false;
        Drawable itemPhoto = null;
        int blockDatesSize = 0;
        int iconViewVisibility = 0;
        String countString = null;
        BlockedContactModel item = this.item;
        String itemName = null;
        int arrowViewVisibility;
        boolean itemNameNotNull;
        int checkViewVisibility;
        String itemPhoneNumber;
        // Bits added to the local flags select which dependent expressions are evaluated further down.
        if ((255L & dirtyFlags2) != 0) {
            // The nickname is read for detailText only when mask 145 overlaps; a null item leaves
            // it null.
            if ((145L & dirtyFlags2) != 0 && item != null) {
                itemPhoneNumber = item.getNickname();
            } else {
                itemPhoneNumber = null;
            }
            if ((193L & dirtyFlags2) != 0) {
                boolean itemExpanded;
                if (item != null) {
                    itemExpanded = item.isSelected();
                } else {
                    itemExpanded = false;
                }
                if ((193L & dirtyFlags2) != 0) {
                    if (itemExpanded) {
                        dirtyFlags2 |= 33554432L;
                    } else {
                        dirtyFlags2 |= 16777216L;
                    }
                }
                // A selected row shows the arrow and hides the check, and an unselected row does
                // the reverse, so one of the two is VISIBLE (0) and the other GONE (8).
                if (itemExpanded) {
                    arrowViewVisibility = 0;
                } else {
                    arrowViewVisibility = 8;
                }
                boolean itemNotExpanded = !itemExpanded;
                if ((193L & dirtyFlags2) != 0) {
                    if (itemNotExpanded) {
                        dirtyFlags2 |= 8589934592L;
                    } else {
                        dirtyFlags2 |= 4294967296L;
                    }
                }
                checkViewVisibility = itemNotExpanded ? 0 : 8;
            } else {
                arrowViewVisibility = 0;
                checkViewVisibility = 0;
            }
            if ((131L & dirtyFlags2) != 0) {
                if (item != null) {
                    itemBlockDates = item.getBlockDates();
                }
                // A null list later gives the count "0" directly; a non-null one sets bit
                // 34359738368, which triggers the size lookup below.
                blockDatesNotNull = itemBlockDates != null;
                if ((131L & dirtyFlags2) != 0) {
                    if (blockDatesNotNull) {
                        dirtyFlags2 |= 34359738368L;
                    } else {
                        dirtyFlags2 |= 17179869184L;
                    }
                }
            }
            if ((133L & dirtyFlags2) != 0) {
                if (item != null) {
                    itemPhoto = item.getImage();
                }
                itemPhotoNotNull = itemPhoto != null;
                boolean itemPhotoIsNull = itemPhoto == null;
                if ((133L & dirtyFlags2) != 0) {
                    if (itemPhotoNotNull) {
                        dirtyFlags2 |= 512L | 2048L;
                    } else {
                        dirtyFlags2 |= 256L | 1024L;
                    }
                }
                if ((133L & dirtyFlags2) != 0) {
                    if (itemPhotoIsNull) {
                        dirtyFlags2 |= 2147483648L;
                    } else {
                        dirtyFlags2 |= 1073741824L;
                    }
                }
                // A non-null image shows photoView and hides iconView (8, GONE); a null image or a
                // null item does the reverse.
                if (itemPhotoNotNull) {
                    photoViewVisibility = 0;
                } else {
                    photoViewVisibility = 8;
                }
                iconViewVisibility = itemPhotoIsNull ? 0 : 8;
            }
            if ((185L & dirtyFlags2) != 0) {
                if (item != null) {
                    itemName = item.getNumber();
                }
                itemNameNotNull = itemName != null;
                if ((185L & dirtyFlags2) != 0) {
                    if (itemNameNotNull) {
                        dirtyFlags2 |= 134217728L;
                    } else {
                        dirtyFlags2 |= 67108864L;
                    }
                }
            } else {
                itemNameNotNull = false;
            }
        } else {
            arrowViewVisibility = 0;
            itemPhoneNumber = null;
            itemBlockDates = null;
            iconViewVisibility = 0;
            checkViewVisibility = 0;
            itemPhoto = null;
            itemNameNotNull = false;
            photoViewVisibility = 0;
            itemPhotoNotNull = false;
            blockDatesNotNull = false;
        }
        if ((133L & dirtyFlags2) != 0) {
            // With no image, photoView is still given the error_activate drawable from resources,
            // even though it is hidden.
            photoDrawable = !itemPhotoNotNull ? getDrawableFromResource(this.photoView, R.drawable.error_activate) : itemPhoto;
        }
        boolean showName;
        if ((134217728L & dirtyFlags2) != 0) {
            // The name text uses getNumber only when it is non-empty; "" or null falls back to the
            // nickname.
            showName = (itemName != null ? itemName.length() : 0) > 0;
        } else {
            showName = false;
        }
        if ((34359738368L & dirtyFlags2) != 0) {
            if (item != null) {
                itemBlockDates = item.getBlockDates();
            }
            if (itemBlockDates != null) {
                blockDatesSize = itemBlockDates.size();
            }
            // Example: 150 dates give true and later "+99"; 5 dates give "5"; an empty but
            // non-null list gives "0".
            moreThan99Blocks = blockDatesSize > 99;
            if ((34359738368L & dirtyFlags2) != 0) {
                if (moreThan99Blocks) {
                    dirtyFlags2 |= 8388608L;
                } else {
                    dirtyFlags2 |= 4194304L;
                }
            }
        }
        if ((185L & dirtyFlags2) != 0) {
            if (!itemNameNotNull) {
                showName = false;
            }
            if ((185L & dirtyFlags2) != 0) {
                if (showName) {
                    dirtyFlags2 |= 524288L;
                } else {
                    dirtyFlags2 |= 262144L;
                }
            }
            if ((153L & dirtyFlags2) != 0) {
                if (showName) {
                    dirtyFlags2 |= 2097152L;
                } else {
                    dirtyFlags2 |= 1048576L;
                }
            }
        } else {
            showName = false;
        }
        if ((4194304L & dirtyFlags2) != 0) {
            // Only the branch with 99 or fewer dates builds the decimal string, so it stays null
            // on the "+99" path.
            blockCountString = Integer.toString(blockDatesSize);
        }
        boolean phoneNumberNotNull;
        // 1572864 is 1048576|524288: either the name is not shown, so nameText needs the nickname,
        // or it is shown, so the detail check needs the nickname.
        if ((1572864L & dirtyFlags2) != 0) {
            if (item != null) {
                itemPhoneNumber = item.getNickname();
            }
            if ((524288L & dirtyFlags2) != 0) {
                phoneNumberNotNull = itemPhoneNumber != null;
            } else {
                phoneNumberNotNull = false;
            }
        } else {
            phoneNumberNotNull = false;
        }
        if ((185L & dirtyFlags2) != 0) {
            if (!showName) {
                phoneNumberNotNull = false;
            }
            if ((185L & dirtyFlags2) != 0) {
                if (phoneNumberNotNull) {
                    dirtyFlags2 |= 8192L;
                } else {
                    dirtyFlags2 |= 4096L;
                }
            }
        } else {
            phoneNumberNotNull = false;
        }
        if ((153L & dirtyFlags2) != 0) {
            // Example: number "555" and nickname "Bob" give "555"; number "" with the same
            // nickname gives "Bob".
            nameString = showName ? itemName : itemPhoneNumber;
        }
        // Stays null unless the block dates list is non-null. Sizes over 99 give "+99", and all
        // other sizes give the decimal count.
        String limitedCountString = (34359738368L & dirtyFlags2) != 0L ? moreThan99Blocks ? "+99" : blockCountString : null;
        if ((131L & dirtyFlags2) != 0) {
            // The "0" for a null list comes before the capped count, so a missing list and an
            // empty list both show "0".
            countString = !blockDatesNotNull ? Integer.toString(0) : limitedCountString;
        }
        boolean phoneNumberNotEmpty;
        if ((8192L & dirtyFlags2) != 0) {
            if (item != null) {
                itemPhoneNumber = item.getNickname();
            }
            phoneNumberNotEmpty = (itemPhoneNumber != null ? itemPhoneNumber.length() : 0) > 0;
        } else {
            phoneNumberNotEmpty = false;
        }
        if ((185L & dirtyFlags2) != 0) {
            if (!phoneNumberNotNull) {
                phoneNumberNotEmpty = false;
            }
            if ((185L & dirtyFlags2) != 0) {
                if (phoneNumberNotEmpty) {
                    dirtyFlags2 |= 131072L;
                } else {
                    dirtyFlags2 |= 65536L;
                }
            }
        } else {
            phoneNumberNotEmpty = false;
        }
        int itemNumberType;
        boolean numberTypeNotZero;
        if ((131072L & dirtyFlags2) != 0) {
            if (item != null) {
                itemNumberType = item.getType();
            } else {
                itemNumberType = 0;
            }
            numberTypeNotZero = itemNumberType != 0;
        } else {
            numberTypeNotZero = false;
            itemNumberType = 0;
        }
        if ((185L & dirtyFlags2) != 0) {
            if (!phoneNumberNotEmpty) {
                numberTypeNotZero = false;
            }
            if ((185L & dirtyFlags2) != 0) {
                if (numberTypeNotZero) {
                    dirtyFlags2 |= 536870912L;
                } else {
                    dirtyFlags2 |= 268435456L;
                }
            }
        } else {
            numberTypeNotZero = false;
        }
        boolean showDetail;
        if ((536870912L & dirtyFlags2) != 0) {
            // detailText is visible only when the number and nickname are both non-empty and
            // getType is neither 0 nor 2. Example: "555", "Bob", type 1 gives VISIBLE; type 0 or
            // 2, or an empty nickname, gives GONE (8).
            showDetail = (item != null ? item.getType() : itemNumberType) != 2;
        } else {
            showDetail = false;
        }
        int detailVisibility;
        if ((185L & dirtyFlags2) != 0) {
            if (!numberTypeNotZero) {
                showDetail = false;
            }
            if ((185L & dirtyFlags2) != 0) {
                if (showDetail) {
                    dirtyFlags2 |= 32768L;
                } else {
                    dirtyFlags2 |= 16384L;
                }
            }
            detailVisibility = showDetail ? 0 : 8;
        } else {
            detailVisibility = 0;
        }

        // Each write below uses the same mask that computed its value, so views whose inputs did
        // not change keep their current state.
        if ((131L & dirtyFlags2) != 0) {
            TextViewBindingAdapter.setText(this.countText, countString);
        }
        if ((133L & dirtyFlags2) != 0) {
            this.iconView.setVisibility(iconViewVisibility);
            this.photoView.setVisibility(photoViewVisibility);
            ImageViewBindings.setSrcFromDrawable(this.photoView, photoDrawable);
        }
        if ((153L & dirtyFlags2) != 0) {
            TextViewBindingAdapter.setText(this.nameText, nameString);
        }
        if ((185L & dirtyFlags2) != 0) {
            this.detailText.setVisibility(detailVisibility);
        }
        if ((145L & dirtyFlags2) != 0) {
            // The detail text is the nickname (null for a null item) and is set whether or not
            // detailText is visible.
            TextViewBindingAdapter.setText(this.detailText, itemPhoneNumber);
        }
        if ((193L & dirtyFlags2) != 0) {
            this.checkView.setVisibility(checkViewVisibility);
            this.arrowView.setVisibility(arrowViewVisibility);
        }
    }

    /**
     * Uses the default binding component; root and attachToRoot are passed on to the layout
     * inflation.
     */
    public static PhoneCallBlocksGroupItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static PhoneCallBlocksGroupItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        return (PhoneCallBlocksGroupItemBinding) DataBindingUtil.inflate(inflater, R.layout.fragment_phone_call_blocks_group_item, root, attachToRoot, bindingComponent);
    }

    public static PhoneCallBlocksGroupItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Inflates the row with no parent, then binds the new root view.
     */
    public static PhoneCallBlocksGroupItemBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(R.layout.fragment_phone_call_blocks_group_item, null, false), bindingComponent);
    }

    public static PhoneCallBlocksGroupItemBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static PhoneCallBlocksGroupItemBinding bind(View view, DataBindingComponent bindingComponent) {
        // Only a root view carrying this layout's tag is accepted; any other tag, including none,
        // throws RuntimeException.
        if ("layout/fragment_phone_call_blocks_group_item_0".equals(view.getTag())) {
            return new PhoneCallBlocksGroupItemBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }
}
