package androidx.databinding;

/**
 * The binding adapters' component. No layout here uses an instance binding adapter, so it has no
 * getters.
 */
public interface DataBindingComponent {
}
