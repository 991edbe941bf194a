/*
 * Wraps an inflated bottom toolbar layout in typed references, so callers reach its views without
 * searching by id. The inflate methods build the view tree from the layout resource and hand its
 * root to bind. Bind looks up every required child in a fixed order and, if all are present,
 * passes them to the private constructor. Each of the eight numbered slots yields four references:
 * an image button, a relative layout, and two image views ending in new and sub. A missing child
 * stops bind with an exception that names the first absent id.
 */
package com.fennoria.config_api.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fennoria.config_api.ConfigApiResources;

/**
 * Instances are immutable holders: every field is final and set once by the constructor. A binding
 * therefore reflects the views found at bind time and is not refreshed if the hierarchy later
 * changes.
 */
public final class BottomToolbarPartBinding implements ViewBinding {
    /**
     * Private, unlike the child references, and exposed only through getRoot, which the
     * ViewBinding interface requires.
     */
    private final LinearLayout rootView;
    /**
     * The public fields from here to button8sub come in groups of four per slot, in the same order
     * that bind finds them and the constructor takes them.
     */
    public final ImageButton button1;
    public final RelativeLayout button1layout;
    public final ImageView button1new;
    public final ImageView button1sub;
    public final ImageButton button2;
    public final RelativeLayout button2layout;
    public final ImageView button2new;
    public final ImageView button2sub;
    public final ImageButton button3;
    public final RelativeLayout button3layout;
    public final ImageView button3new;
    public final ImageView button3sub;
    public final ImageButton button4;
    public final RelativeLayout button4layout;
    public final ImageView button4new;
    public final ImageView button4sub;
    public final ImageButton button5;
    public final RelativeLayout button5layout;
    public final ImageView button5new;
    public final ImageView button5sub;
    public final ImageButton button6;
    public final RelativeLayout button6layout;
    public final ImageView button6new;
    public final ImageView button6sub;
    public final ImageButton button7;
    public final RelativeLayout button7layout;
    public final ImageView button7new;
    public final ImageView button7sub;
    public final ImageButton button8;
    public final RelativeLayout button8layout;
    public final ImageView button8new;
    public final ImageView button8sub;
    /**
     * The only image button outside the numbered slots; bind finds it last.
     */
    public final ImageButton menuButton;
    /**
     * Bind sets this to the same object as rootView rather than to a child found by id, so both
     * references name the root linear layout.
     */
    public final LinearLayout toolbarLinearLayout;

    /**
     * Parameters map to fields by position: first the root, then four per slot for slots one to
     * eight, then the menu button and finally the toolbar layout. Swapping two arguments of the
     * same type would still compile but would bind the wrong views.
     */
    private BottomToolbarPartBinding(LinearLayout linearLayout, ImageButton imageButton, RelativeLayout relativeLayout, ImageView imageView, ImageView imageView2, ImageButton imageButton2, RelativeLayout relativeLayout2, ImageView imageView3, ImageView imageView4, ImageButton imageButton3, RelativeLayout relativeLayout3, ImageView imageView5, ImageView imageView6, ImageButton imageButton4, RelativeLayout relativeLayout4, ImageView imageView7, ImageView imageView8, ImageButton imageButton5, RelativeLayout relativeLayout5, ImageView imageView9, ImageView imageView10, ImageButton imageButton6, RelativeLayout relativeLayout6, ImageView imageView11, ImageView imageView12, ImageButton imageButton7, RelativeLayout relativeLayout7, ImageView imageView13, ImageView imageView14, ImageButton imageButton8, RelativeLayout relativeLayout8, ImageView imageView15, ImageView imageView16, ImageButton imageButton9, LinearLayout linearLayout2) {
        // Nothing here checks arguments for null; bind has confirmed every argument is non-null
        // before it calls this constructor.
        this.rootView = linearLayout;
        this.button1 = imageButton;
        this.button1layout = relativeLayout;
        this.button1new = imageView;
        this.button1sub = imageView2;
        this.button2 = imageButton2;
        this.button2layout = relativeLayout2;
        this.button2new = imageView3;
        this.button2sub = imageView4;
        this.button3 = imageButton3;
        this.button3layout = relativeLayout3;
        this.button3new = imageView5;
        this.button3sub = imageView6;
        this.button4 = imageButton4;
        this.button4layout = relativeLayout4;
        this.button4new = imageView7;
        this.button4sub = imageView8;
        this.button5 = imageButton5;
        this.button5layout = relativeLayout5;
        this.button5new = imageView9;
        this.button5sub = imageView10;
        this.button6 = imageButton6;
        this.button6layout = relativeLayout6;
        this.button6new = imageView11;
        this.button6sub = imageView12;
        this.button7 = imageButton7;
        this.button7layout = relativeLayout7;
        this.button7new = imageView13;
        this.button7sub = imageView14;
        this.button8 = imageButton8;
        this.button8layout = relativeLayout8;
        this.button8new = imageView15;
        this.button8sub = imageView16;
        this.menuButton = imageButton9;
        this.toolbarLinearLayout = linearLayout2;
    }

    @Override
    public LinearLayout getRoot() {
        // Returns the view passed to bind, which a caller adds to a container itself when it
        // inflated without attaching.
        return this.rootView;
    }

    /**
     * Requires view to be a LinearLayout whose descendants hold all 33 ids looked up below. Each
     * lookup searches beneath view rather than matching view itself, so the root cannot stand in
     * for a child.
     */
    public static BottomToolbarPartBinding bind(View view) {
        // id is reassigned before every lookup, so when a lookup fails and control falls through
        // to the throw, it still holds the id that was missing. For example, if button3new is
        // absent, id equals ConfigApiResources.id.button3new at the throw.
        int id = ConfigApiResources.id.button1;
        // The cast assumes any match has the right type; a view with this id that is not an
        // ImageButton raises ClassCastException here instead of the NullPointerException below.
        ImageButton imageButton = (ImageButton) ViewBindings.findChildViewById(view, id);
        // Each null check guards the next lookup, so the nesting runs only as deep as the first
        // missing view and later ids are never searched.
        if (imageButton != null) {
            // Bind checks the slot's relative layout only for presence and type, not for whether
            // it contains button1 or the new and sub views.
            id = ConfigApiResources.id.button1layout;
            RelativeLayout relativeLayout = (RelativeLayout) ViewBindings.findChildViewById(view, id);
            if (relativeLayout != null) {
                id = ConfigApiResources.id.button1new;
                ImageView imageView = (ImageView) ViewBindings.findChildViewById(view, id);
                if (imageView != null) {
                    id = ConfigApiResources.id.button1sub;
                    ImageView imageView2 = (ImageView) ViewBindings.findChildViewById(view, id);
                    if (imageView2 != null) {
                        // Slot two repeats slot one's sequence of button, layout, new and sub, and
                        // slots three to eight follow the same pattern with their own ids.
                        id = ConfigApiResources.id.button2;
                        ImageButton imageButton2 = (ImageButton) ViewBindings.findChildViewById(view, id);
                        if (imageButton2 != null) {
                            id = ConfigApiResources.id.button2layout;
                            RelativeLayout relativeLayout2 = (RelativeLayout) ViewBindings.findChildViewById(view, id);
                            if (relativeLayout2 != null) {
                                id = ConfigApiResources.id.button2new;
                                ImageView imageView3 = (ImageView) ViewBindings.findChildViewById(view, id);
                                if (imageView3 != null) {
                                    id = ConfigApiResources.id.button2sub;
                                    ImageView imageView4 = (ImageView) ViewBindings.findChildViewById(view, id);
                                    if (imageView4 != null) {
                                        // From slot three onward each group of four lookups still
                                        // nests one level deeper per view, giving 33 nested checks
                                        // in all before construction.
                                        id = ConfigApiResources.id.button3;
                                        ImageButton imageButton3 = (ImageButton) ViewBindings.findChildViewById(view, id);
                                        if (imageButton3 != null) {
                                            id = ConfigApiResources.id.button3layout;
                                            RelativeLayout relativeLayout3 = (RelativeLayout) ViewBindings.findChildViewById(view, id);
                                            if (relativeLayout3 != null) {
                                                id = ConfigApiResources.id.button3new;
                                                ImageView imageView5 = (ImageView) ViewBindings.findChildViewById(view, id);
                                                if (imageView5 != null) {
                                                    id = ConfigApiResources.id.button3sub;
                                                    ImageView imageView6 = (ImageView) ViewBindings.findChildViewById(view, id);
                                                    if (imageView6 != null) {
                                                        id = ConfigApiResources.id.button4;
                                                        ImageButton imageButton4 = (ImageButton) ViewBindings.findChildViewById(view, id);
                                                        if (imageButton4 != null) {
                                                            id = ConfigApiResources.id.button4layout;
                                                            RelativeLayout relativeLayout4 = (RelativeLayout) ViewBindings.findChildViewById(view, id);
                                                            if (relativeLayout4 != null) {
                                                                id = ConfigApiResources.id.button4new;
                                                                ImageView imageView7 = (ImageView) ViewBindings.findChildViewById(view, id);
                                                                if (imageView7 != null) {
                                                                    id = ConfigApiResources.id.button4sub;
                                                                    ImageView imageView8 = (ImageView) ViewBindings.findChildViewById(view, id);
                                                                    if (imageView8 != null) {
                                                                        id = ConfigApiResources.id.button5;
                                                                        ImageButton imageButton5 = (ImageButton) ViewBindings.findChildViewById(view, id);
                                                                        if (imageButton5 != null) {
                                                                            id = ConfigApiResources.id.button5layout;
                                                                            RelativeLayout relativeLayout5 = (RelativeLayout) ViewBindings.findChildViewById(view, id);
                                                                            if (relativeLayout5 != null) {
                                                                                id = ConfigApiResources.id.button5new;
                                                                                ImageView imageView9 = (ImageView) ViewBindings.findChildViewById(view, id);
                                                                                if (imageView9 != null) {
                                                                                    id = ConfigApiResources.id.button5sub;
                                                                                    ImageView imageView10 = (ImageView) ViewBindings.findChildViewById(view, id);
                                                                                    if (imageView10 != null) {
                                                                                        id = ConfigApiResources.id.button6;
                                                                                        ImageButton imageButton6 = (ImageButton) ViewBindings.findChildViewById(view, id);
                                                                                        if (imageButton6 != null) {
                                                                                            id = ConfigApiResources.id.button6layout;
                                                                                            RelativeLayout relativeLayout6 = (RelativeLayout) ViewBindings.findChildViewById(view, id);
                                                                                            if (relativeLayout6 != null) {
                                                                                                id = ConfigApiResources.id.button6new;
                                                                                                ImageView imageView11 = (ImageView) ViewBindings.findChildViewById(view, id);
                                                                                                if (imageView11 != null) {
                                                                                                id = ConfigApiResources.id.button6sub;
                                                                                                ImageView imageView12 = (ImageView) ViewBindings.findChildViewById(view, id);
                                                                                                if (imageView12 != null) {
                                                                                                id = ConfigApiResources.id.button7;
                                                                                                ImageButton imageButton7 = (ImageButton) ViewBindings.findChildViewById(view, id);
                                                                                                if (imageButton7 != null) {
                                                                                                id = ConfigApiResources.id.button7layout;
                                                                                                RelativeLayout relativeLayout7 = (RelativeLayout) ViewBindings.findChildViewById(view, id);
                                                                                                if (relativeLayout7 != null) {
                                                                                                id = ConfigApiResources.id.button7new;
                                                                                                ImageView imageView13 = (ImageView) ViewBindings.findChildViewById(view, id);
                                                                                                if (imageView13 != null) {
                                                                                                id = ConfigApiResources.id.button7sub;
                                                                                                ImageView imageView14 = (ImageView) ViewBindings.findChildViewById(view, id);
                                                                                                if (imageView14 != null) {
                                                                                                id = ConfigApiResources.id.button8;
                                                                                                ImageButton imageButton8 = (ImageButton) ViewBindings.findChildViewById(view, id);
                                                                                                if (imageButton8 != null) {
                                                                                                id = ConfigApiResources.id.button8layout;
                                                                                                RelativeLayout relativeLayout8 = (RelativeLayout) ViewBindings.findChildViewById(view, id);
                                                                                                if (relativeLayout8 != null) {
                                                                                                id = ConfigApiResources.id.button8new;
                                                                                                ImageView imageView15 = (ImageView) ViewBindings.findChildViewById(view, id);
                                                                                                if (imageView15 != null) {
                                                                                                id = ConfigApiResources.id.button8sub;
                                                                                                ImageView imageView16 = (ImageView) ViewBindings.findChildViewById(view, id);
                                                                                                if (imageView16 != null) {
                                                                                                // The menu button is the 33rd and last required
                                                                                                // lookup; the toolbar_linear_layout id is never
                                                                                                // searched.
                                                                                                id = ConfigApiResources.id.menu_button;
                                                                                                ImageButton imageButton9 = (ImageButton) ViewBindings.findChildViewById(view, id);
                                                                                                // If this last check passes, no further ids are
                                                                                                // consulted before construction.
                                                                                                if (imageButton9 != null) {
                                                                                                    // This cast throws ClassCastException if the caller
                                                                                                    // passed any view other than a LinearLayout, even
                                                                                                    // after all children were found.
                                                                                                    LinearLayout root = (LinearLayout) view;
                                                                                                    // Reached only when all 33 lookups returned
                                                                                                    // non-null. The same root is passed twice, first as
                                                                                                    // rootView and last as toolbarLinearLayout.
                                                                                                    return new BottomToolbarPartBinding((LinearLayout) view, imageButton, relativeLayout, imageView, imageView2, imageButton2, relativeLayout2, imageView3, imageView4, imageButton3, relativeLayout3, imageView5, imageView6, imageButton4, relativeLayout4, imageView7, imageView8, imageButton5, relativeLayout5, imageView9, imageView10, imageButton6, relativeLayout6, imageView11, imageView12, imageButton7, relativeLayout7, imageView13, imageView14, imageButton8, relativeLayout8, imageView15, imageView16, imageButton9, root);
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached whenever any lookup above returned null. getResourceName turns the integer in id
        // into its resource name, so the message names the missing view rather than a bare number.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    /**
     * Convenience form for callers with no container; it delegates to the three-argument form,
     * which then calls bind.
     */
    public static BottomToolbarPartBinding inflate(LayoutInflater layoutInflater) {
        // Inflates with no parent and no attachment, so the returned root has no parent and the
        // caller must add getRoot to a container itself.
        return inflate(layoutInflater, (ViewGroup) null, false);
    }

    /**
     * When attachToParent is true, viewGroup must be non-null because it receives addView. When it
     * is false, viewGroup may be null, or a container that lets the inflater give the root layout
     * parameters suited to it without adding the view.
     */
    public static BottomToolbarPartBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        // Passes false for attachment in every case, because inflating with attachment returns the
        // parent instead of the inflated root, and bind needs the root LinearLayout. Attachment is
        // done separately below.
        View inflate = layoutInflater.inflate(ConfigApiResources.layout.bottom_toolbar_part, viewGroup, false);
        if (attachToParent) {
            // Because the view is added before bind runs, an exception from bind leaves the view
            // already attached to viewGroup.
            viewGroup.addView(inflate);
        }
        // Bind runs on the freshly inflated tree, so a layout resource lacking any required id
        // surfaces here as an exception rather than as a null field later.
        return bind(inflate);
    }
}
