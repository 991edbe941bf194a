package pagertab;

/**
 * Stands in for the pager tab strip's icon provider interface: a pager adapter that implements it
 * gives each tab an icon besides its title (TabPageIndicator draws it); 0 means no icon.
 */
public interface IconTabProvider {
    int getIconResId(int position);
}
