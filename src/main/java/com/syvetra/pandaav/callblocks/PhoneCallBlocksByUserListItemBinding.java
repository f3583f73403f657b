/*
 * Keeps one call-block list row in step with a CallBlockListItemModel. setItem stores and observes
 * the model, onFieldChange turns each reported property change into a bit in dirtyFlags, and
 * executeBindings later takes and clears those bits and writes only the affected values into the
 * row's views. The selection flag shows or hides statusIcon, and the image chooses between
 * photoView and avatarIcon. getNumber, or else getNickname, fills titleText, and getNickname fills
 * subtitleText, whose visibility depends on number, nickname and type together. dirtyFlags is
 * shared by the setters and executeBindings and is only touched under the instance lock. The
 * static inflate and bind methods build an instance from the row layout, and bind refuses a root
 * view without the expected layout tag.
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
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.makeramen.roundedimageview.RoundedImageView;
import com.syvetra.phonecallcontrol.models.CallBlockListItemModel;
import com.syvetra.pcop.R;
import com.syvetra.utils.ImageViewBindings;

public class PhoneCallBlocksByUserListItemBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps the bottom view's id to slot 6 of the bindings array, so mapBindings finds that view by
     * id; slots 0 to 5 are the tagged views that executeBindings writes to.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * The bound model. It is null until setItem is called, and executeBindings then falls back to
     * empty values: status icon INVISIBLE, photo GONE, avatar shown, no title, subtitle GONE.
     */
    private CallBlockListItemModel item;
    /**
     * Pending-change bits: 1 is the whole item; 2, 4, 8, 16 and 32 are single properties; 64 is a
     * full refresh. Each view write tests a mask of these, for example 67 = 64|2|1 for the status
     * icon. The field starts with every bit set, but the constructor's invalidateAll replaces that
     * with 64.
     */
    private long dirtyFlags = -1L;
    private final ImageView statusIcon;
    private final ImageView avatarIcon;
    private final RoundedImageView photoView;
    private final TextView titleText;
    private final TextView subtitleText;
    /**
     * Root of the row (slot 0), public like bottomView, unlike the child views that the bindings
     * write to.
     */
    public final SwipeLayout swipeLayout;
    public final FrameLayout bottomView;

    static {
        sViewsWithIds.put(R.id.phoneCallUserBlocksbottomView, 6);
    }

    public PhoneCallBlocksByUserListItemBinding(DataBindingComponent bindingComponent, View view) {
        // The 1 declares one observable local field, which is the item registered under id 0 in
        // setItem.
        super(bindingComponent, view, 1);
        // Collects the layout's 7 views into an array indexed by binding slot; slot 6 is found
        // through sViewsWithIds.
        Object[] bindings = mapBindings(bindingComponent, view, 7, sIncludes, sViewsWithIds);
        this.statusIcon = (ImageView) bindings[1];
        // The layout tag that located this view is cleared once the view is held in a field.
        this.statusIcon.setTag(null);
        this.avatarIcon = (ImageView) bindings[2];
        this.avatarIcon.setTag(null);
        this.photoView = (RoundedImageView) bindings[3];
        this.photoView.setTag(null);
        this.titleText = (TextView) bindings[4];
        this.titleText.setTag(null);
        this.subtitleText = (TextView) bindings[5];
        this.subtitleText.setTag(null);
        this.swipeLayout = (SwipeLayout) bindings[0];
        this.swipeLayout.setTag(null);
        // bottomView was found by id rather than by tag, so there is no tag to clear.
        this.bottomView = (FrameLayout) bindings[6];
        setRootTag(view);
        // Marks everything dirty so the first executeBindings fills every view.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 64 is part of every mask executeBindings tests (67, 69, 81, 89, 121), so this single
            // bit makes every view be rewritten.
            this.dirtyFlags = 64L;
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
                setItem((CallBlockListItemModel) variable);
                return true;
            default:
                return false;
        }
    }

    public void setItem(CallBlockListItemModel Item) {
        // Moves observation for local field 0 to the new item, so that item's property changes
        // reach onFieldChange.
        updateRegistration(0, Item);
        item = Item;
        synchronized (this) {
            // Bit 1 is in every view mask, so a new item rewrites all views on the next pass.
            dirtyFlags |= 1L;
        }
        notifyPropertyChanged(14);
        super.requestRebind();
    }

    public CallBlockListItemModel getItem() {
        return item;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onItemChanged((CallBlockListItemModel) object, fieldId);
        }
        return false;
    }

    /**
     * Gives each reported property id its own dirty bit; id 0 means the whole object changed. The
     * masks in executeBindings link bit 2 to isSelected, 4 to getImage, 8 to getNumber, 16 to
     * getNickname and 32 to getType. Unknown ids return false and schedule nothing.
     */
    private boolean onItemChanged(CallBlockListItemModel item, int fieldId) {
        switch (fieldId) {
            case 0:
                synchronized (this) {
                    dirtyFlags |= 1L;
                }
                return true;
            case 15:
                synchronized (this) {
                    dirtyFlags |= 2L;
                }
                return true;
            case 7:
                synchronized (this) {
                    dirtyFlags |= 4L;
                }
                return true;
            case 11:
                synchronized (this) {
                    dirtyFlags |= 8L;
                }
                return true;
            case 12:
                synchronized (this) {
                    dirtyFlags |= 16L;
                }
                return true;
            case 16:
                synchronized (this) {
                    dirtyFlags |= 32L;
                }
                return true;
        }
        return false;
    }

    /**
     * Takes a snapshot of the dirty bits and clears them under the lock, so a change that arrives
     * during this pass sets fresh bits for another pass and is not lost. Extra local bits then
     * record which branch each condition took, and each view is written only when its mask
     * overlaps the snapshot.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags2;
        synchronized (this) {
            dirtyFlags2 = dirtyFlags;
            dirtyFlags = 0L;
        }
        int photoViewVisibility = 0;
        Drawable photoDrawable = null;
        boolean itemPhotoNotNull = false;
        String itemPhoneNumber = null;
        String titleString = null;
        Drawable itemPhoto = null;
        int avatarIconVisibility = 0;
        CallBlockListItemModel item = this.item;
        String itemName = null;
        int statusIconVisibility;
        boolean itemNameNotNull;
        // Bits added to the local flags select which dependent expressions are evaluated further down.
        if ((127L & dirtyFlags2) != 0) {
            if ((67L & dirtyFlags2) != 0) {
                boolean itemSelected;
                if (item != null) {
                    itemSelected = item.isSelected();
                } else {
                    itemSelected = false;
                }
                if ((67L & dirtyFlags2) != 0) {
                    if (itemSelected) {
                        dirtyFlags2 |= 1048576L;
                    } else {
                        dirtyFlags2 |= 524288L;
                    }
                }
                // A selected row shows the status icon (0, VISIBLE); other rows use 4, INVISIBLE,
                // which keeps the icon's space in the layout.
                statusIconVisibility = itemSelected ? 0 : 4;
            } else {
                statusIconVisibility = 0;
            }
            if ((81L & dirtyFlags2) != 0 && item != null) {
                // getNickname is read here for the subtitle text, and read again further down when
                // the title or the subtitle's visibility needs it.
                itemPhoneNumber = item.getNickname();
            }
            if ((69L & dirtyFlags2) != 0) {
                if (item != null) {
                    itemPhoto = item.getImage();
                }
                itemPhotoNotNull = itemPhoto != null;
                boolean itemPhotoIsNull = itemPhoto == null;
                if ((69L & dirtyFlags2) != 0) {
                    if (itemPhotoNotNull) {
                        dirtyFlags2 |= 256L | 1024L;
                    } else {
                        dirtyFlags2 |= 128L | 512L;
                    }
                }
                if ((69L & dirtyFlags2) != 0) {
                    if (itemPhotoIsNull) {
                        dirtyFlags2 |= 268435456L;
                    } else {
                        dirtyFlags2 |= 134217728L;
                    }
                }
                // A non-null image shows photoView and hides avatarIcon (8, GONE); a null image or
                // a null item does the reverse.
                if (itemPhotoNotNull) {
                    photoViewVisibility = 0;
                } else {
                    photoViewVisibility = 8;
                }
                avatarIconVisibility = itemPhotoIsNull ? 0 : 8;
            }
            if ((121L & dirtyFlags2) != 0) {
                if (item != null) {
                    itemName = item.getNumber();
                }
                itemNameNotNull = itemName != null;
                if ((121L & dirtyFlags2) != 0) {
                    if (itemNameNotNull) {
                        dirtyFlags2 |= 16777216L;
                    } else {
                        dirtyFlags2 |= 8388608L;
                    }
                }
            } else {
                itemNameNotNull = false;
            }
        } else {
            itemNameNotNull = false;
            itemPhoneNumber = null;
            avatarIconVisibility = 0;
            itemPhoto = null;
            photoViewVisibility = 0;
            itemPhotoNotNull = false;
            statusIconVisibility = 0;
        }
        if ((69L & dirtyFlags2) != 0) {
            // With no image, photoView is still given the error_activate drawable from resources,
            // even though it is hidden.
            photoDrawable = !itemPhotoNotNull ? getDrawableFromResource(this.photoView, R.drawable.error_activate) : itemPhoto;
        }
        boolean showName;
        if ((16777216L & dirtyFlags2) != 0) {
            // The title uses getNumber only when it is non-empty; both "" and null fall back to
            // the nickname.
            showName = (itemName != null ? itemName.length() : 0) > 0;
        } else {
            showName = false;
        }
        if ((121L & dirtyFlags2) != 0) {
            if (!itemNameNotNull) {
                showName = false;
            }
            if ((121L & dirtyFlags2) != 0) {
                if (showName) {
                    dirtyFlags2 |= 262144L;
                } else {
                    dirtyFlags2 |= 131072L;
                }
            }
            if ((89L & dirtyFlags2) != 0) {
                if (showName) {
                    dirtyFlags2 |= 4194304L;
                } else {
                    dirtyFlags2 |= 2097152L;
                }
            }
        } else {
            showName = false;
        }
        boolean phoneNumberNotNull;
        // 2359296 is 2097152|262144: either the name is not shown, so the title needs the
        // nickname, or it is shown, so the subtitle check needs the nickname.
        if ((2359296L & dirtyFlags2) != 0) {
            if (item != null) {
                itemPhoneNumber = item.getNickname();
            }
            if ((262144L & dirtyFlags2) != 0) {
                phoneNumberNotNull = itemPhoneNumber != null;
            } else {
                phoneNumberNotNull = false;
            }
        } else {
            phoneNumberNotNull = false;
        }
        if ((121L & dirtyFlags2) != 0) {
            if (!showName) {
                phoneNumberNotNull = false;
            }
            if ((121L & dirtyFlags2) != 0) {
                if (phoneNumberNotNull) {
                    dirtyFlags2 |= 4096L;
                } else {
                    dirtyFlags2 |= 2048L;
                }
            }
        } else {
            phoneNumberNotNull = false;
        }
        if ((89L & dirtyFlags2) != 0) {
            // Example: number "555" and nickname "Bob" give the title "555"; number "" with the
            // same nickname gives "Bob".
            titleString = showName ? itemName : itemPhoneNumber;
        }
        boolean phoneNumberNotEmpty;
        if ((4096L & dirtyFlags2) != 0) {
            if (item != null) {
                itemPhoneNumber = item.getNickname();
            }
            phoneNumberNotEmpty = (itemPhoneNumber != null ? itemPhoneNumber.length() : 0) > 0;
        } else {
            phoneNumberNotEmpty = false;
        }
        if ((121L & dirtyFlags2) != 0) {
            if (!phoneNumberNotNull) {
                phoneNumberNotEmpty = false;
            }
            if ((121L & dirtyFlags2) != 0) {
                if (phoneNumberNotEmpty) {
                    dirtyFlags2 |= 65536L;
                } else {
                    dirtyFlags2 |= 32768L;
                }
            }
        } else {
            phoneNumberNotEmpty = false;
        }
        int itemNumberType;
        boolean numberTypeNotZero;
        if ((65536L & dirtyFlags2) != 0) {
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
        if ((121L & dirtyFlags2) != 0) {
            if (!phoneNumberNotEmpty) {
                numberTypeNotZero = false;
            }
            if ((121L & dirtyFlags2) != 0) {
                if (numberTypeNotZero) {
                    dirtyFlags2 |= 67108864L;
                } else {
                    dirtyFlags2 |= 33554432L;
                }
            }
        } else {
            numberTypeNotZero = false;
        }
        boolean showSubtitle;
        if ((67108864L & dirtyFlags2) != 0) {
            // The subtitle is visible only when the number and nickname are both non-empty and
            // getType is neither 0 nor 2; each step gates the next through its local bit. Example:
            // "555", "Bob", type 1 gives VISIBLE, while the same with type 2 gives GONE (8).
            showSubtitle = (item != null ? item.getType() : itemNumberType) != 2;
        } else {
            showSubtitle = false;
        }
        int subtitleVisibility;
        if ((121L & dirtyFlags2) != 0) {
            if (!numberTypeNotZero) {
                showSubtitle = false;
            }
            if ((121L & dirtyFlags2) != 0) {
                if (showSubtitle) {
                    dirtyFlags2 |= 16384L;
                } else {
                    dirtyFlags2 |= 8192L;
                }
            }
            subtitleVisibility = showSubtitle ? 0 : 8;
        } else {
            subtitleVisibility = 0;
        }

        // Each write below uses the same mask that computed its value, so views whose inputs did
        // not change keep their current state.
        if ((67L & dirtyFlags2) != 0) {
            this.statusIcon.setVisibility(statusIconVisibility);
        }
        if ((69L & dirtyFlags2) != 0) {
            this.avatarIcon.setVisibility(avatarIconVisibility);
            this.photoView.setVisibility(photoViewVisibility);
            ImageViewBindings.setSrcFromDrawable(this.photoView, photoDrawable);
        }
        if ((89L & dirtyFlags2) != 0) {
            TextViewBindingAdapter.setText(this.titleText, titleString);
        }
        if ((121L & dirtyFlags2) != 0) {
            this.subtitleText.setVisibility(subtitleVisibility);
        }
        if ((81L & dirtyFlags2) != 0) {
            // The subtitle text is the nickname (null for a null item) and is set whether or not
            // the subtitle is visible.
            TextViewBindingAdapter.setText(this.subtitleText, itemPhoneNumber);
        }
    }

    /**
     * Uses the default binding component; root and attachToRoot are passed on to the layout
     * inflation.
     */
    public static PhoneCallBlocksByUserListItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static PhoneCallBlocksByUserListItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        return (PhoneCallBlocksByUserListItemBinding) DataBindingUtil.inflate(inflater, R.layout.fragment_phone_call_blocks_by_user_list_item, root, attachToRoot, bindingComponent);
    }

    public static PhoneCallBlocksByUserListItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Inflates the row with no parent, then binds the new root view.
     */
    public static PhoneCallBlocksByUserListItemBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(R.layout.fragment_phone_call_blocks_by_user_list_item, null, false), bindingComponent);
    }

    public static PhoneCallBlocksByUserListItemBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static PhoneCallBlocksByUserListItemBinding bind(View view, DataBindingComponent bindingComponent) {
        // Only a root view carrying this layout's tag is accepted; any other tag, including none,
        // throws RuntimeException.
        if ("layout/fragment_phone_call_blocks_by_user_list_item_0".equals(view.getTag())) {
            return new PhoneCallBlocksByUserListItemBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }

}
