package android.databinding;

/**
 * The component DataBindingUtil hands to the binding classes. The app's bindings use only static
 * binding adapters, so the component carries no adapter instances.
 */
public interface DataBindingComponent {
}
