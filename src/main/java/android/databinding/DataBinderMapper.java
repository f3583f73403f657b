package android.databinding;

import android.view.View;

import com.syvetra.pandaav.callblocks.CallLogItemBinding;
import com.syvetra.pandaav.callblocks.FragmentPhoneCallBinding;
import com.syvetra.pandaav.callblocks.GenericDialogBinding;
import com.syvetra.pandaav.callblocks.PhoneCallBlocksByUserListItemBinding;
import com.syvetra.pandaav.callblocks.PhoneCallBlocksChildItemBinding;
import com.syvetra.pandaav.callblocks.PhoneCallBlocksGroupItemBinding;
import com.syvetra.pandaav.callblocks.RssFragmentBinding;
import com.syvetra.pcop.R;

/**
 * Maps each binding layout of the app to its binding class, as DataBindingUtil expects.
 */
class DataBinderMapper {

    /** The app's minSdkVersion; ViewDataBinding keeps its binding in a view tag from 14 on. */
    final static int TARGET_MIN_SDK = 16;

    public DataBinderMapper() {
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.activity_generic_dialog) {
            return GenericDialogBinding.bind(view, bindingComponent);
        } else if (layoutId == R.layout.fragment_call_logs_list_item) {
            return CallLogItemBinding.bind(view, bindingComponent);
        } else if (layoutId == R.layout.fragment_phone_call) {
            return FragmentPhoneCallBinding.bind(view, bindingComponent);
        } else if (layoutId == R.layout.fragment_phone_call_blocks_by_user_list_item) {
            return PhoneCallBlocksByUserListItemBinding.bind(view, bindingComponent);
        } else if (layoutId == R.layout.fragment_phone_call_blocks_group_item) {
            return PhoneCallBlocksGroupItemBinding.bind(view, bindingComponent);
        } else if (layoutId == R.layout.fragment_phone_call_blocks_child_item) {
            return PhoneCallBlocksChildItemBinding.bind(view, bindingComponent);
        } else if (layoutId == R.layout.fragment_rss) {
            return RssFragmentBinding.bind(view, bindingComponent);
        }
        return null;
    }

    /** No binding layout of the app has a merge root, so none binds several root views. */
    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    /** The layout id for a binding root's tag "layout/<name>_0", or 0 when it is no binding layout. */
    int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        switch (tag) {
            case "layout/activity_generic_dialog_0":
                return R.layout.activity_generic_dialog;
            case "layout/fragment_call_logs_list_item_0":
                return R.layout.fragment_call_logs_list_item;
            case "layout/fragment_phone_call_0":
                return R.layout.fragment_phone_call;
            case "layout/fragment_phone_call_blocks_by_user_list_item_0":
                return R.layout.fragment_phone_call_blocks_by_user_list_item;
            case "layout/fragment_phone_call_blocks_group_item_0":
                return R.layout.fragment_phone_call_blocks_group_item;
            case "layout/fragment_phone_call_blocks_child_item_0":
                return R.layout.fragment_phone_call_blocks_child_item;
            case "layout/fragment_rss_0":
                return R.layout.fragment_rss;
        }
        return 0;
    }

    /** The name of a bindable property or layout variable, by the id the bindings and models use. */
    String convertBrIdToString(int id) {
        if (id < 0 || id >= InnerBrLookup.sKeys.length) {
            return null;
        }
        return InnerBrLookup.sKeys[id];
    }

    private static class InnerBrLookup {
        static String[] sKeys = new String[]{
            "_all",
            null,
            "date",
            "elapsedTime",
            "expanded",
            "details",
            "id",
            "image",
            "imagePath",
            "label",
            "blockDates",
            "number",
            "nickname",
            "title",
            "viewModel",
            "selected",
            "type"};
    }
}
