package androidx.databinding;

/**
 * The binding component that the data binding compiler generates for the app. No layout of the
 * app declares a binding adapter that needs an instance, so it has no members.
 */
public interface DataBindingComponent {
}
