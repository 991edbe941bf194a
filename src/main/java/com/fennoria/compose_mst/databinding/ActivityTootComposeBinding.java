/*
 * Binds the activity_toot_compose layout to typed view references. inflate builds the view tree
 * and hands its root to bind, which looks up eighteen child views through b_2.a in a fixed order.
 * bind builds the binding only when every lookup is non-null; otherwise it throws
 * NullPointerException naming the first missing id. The root must be a LinearLayout. All fields
 * are final and set once, so a binding always points at the views of the single tree it was built
 * from.
 */
package com.fennoria.compose_mst.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import b5.a_2;
import b5.b_2;

import com.fennoria.compose_mst.R;
import com.fennoria.timeline_renderer_api.ui.RoundImageView;

/**
 * Instances come only from the static inflate and bind methods, because the constructor is
 * private.
 */
public final class ActivityTootComposeBinding implements a_2 {
    private final LinearLayout rootView;
    /**
     * bind casts this view to ConstraintLayout, whatever the field name suggests, so the layout
     * must declare that type under this id.
     */
    public final ConstraintLayout LinearLayoutForPicture;
    public final EditText bodyEdit;
    public final ImageButton draftsButton;
    public final ImageButton hashtagButton;
    public final RecyclerView list;
    public final ImageButton localOnlyButton;
    public final ImageButton mushButtonTop;
    /**
     * The four picture views are looked up separately, and bind fails unless all four exist in the
     * layout.
     */
    public final RoundImageView picture1ImageView;
    public final RoundImageView picture2ImageView;
    public final RoundImageView picture3ImageView;
    public final RoundImageView picture4ImageView;
    public final ImageButton pictureSelectButton;
    public final Button sensitiveButton;
    public final Button spoilerButton;
    public final EditText spoilerEdit;
    public final Button submitButtonTop;
    public final Toolbar toolbar1;
    public final ImageButton visibilityButton;

    /**
     * Only bind calls this, after every argument has been checked non-null, so no field of a built
     * binding is null.
     */
    private ActivityTootComposeBinding(LinearLayout rootView, ConstraintLayout LinearLayoutForPicture,
            EditText bodyEdit, ImageButton draftsButton, ImageButton hashtagButton, RecyclerView list,
            ImageButton localOnlyButton, ImageButton mushButtonTop, RoundImageView picture1ImageView,
            RoundImageView picture2ImageView, RoundImageView picture3ImageView, RoundImageView picture4ImageView,
            ImageButton pictureSelectButton, Button sensitiveButton, Button spoilerButton, EditText spoilerEdit,
            Button submitButtonTop, Toolbar toolbar1, ImageButton visibilityButton) {
        this.rootView = rootView;
        this.LinearLayoutForPicture = LinearLayoutForPicture;
        this.bodyEdit = bodyEdit;
        this.draftsButton = draftsButton;
        this.hashtagButton = hashtagButton;
        this.list = list;
        this.localOnlyButton = localOnlyButton;
        this.mushButtonTop = mushButtonTop;
        this.picture1ImageView = picture1ImageView;
        this.picture2ImageView = picture2ImageView;
        this.picture3ImageView = picture3ImageView;
        this.picture4ImageView = picture4ImageView;
        this.pictureSelectButton = pictureSelectButton;
        this.sensitiveButton = sensitiveButton;
        this.spoilerButton = spoilerButton;
        this.spoilerEdit = spoilerEdit;
        this.submitButtonTop = submitButtonTop;
        this.toolbar1 = toolbar1;
        this.visibilityButton = visibilityButton;
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    /**
     * Inflates with no parent and no attaching, so the root's own layout params are not turned
     * into parent LayoutParams.
     */
    public static ActivityTootComposeBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The parent goes to the inflater only so it can supply layout params; attaching is done
     * separately with addView before bind runs.
     */
    public static ActivityTootComposeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Attaching through the inflater would make it return the parent instead of the inflated
        // view, and bind needs the inflated root to cast to LinearLayout.
        View root = inflater.inflate(R.layout.activity_toot_compose, parent, false);
        if (attachToParent) {
            // A true attachToParent needs a non-null parent, since addView is called on it
            // directly.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Works on an already inflated tree, so it also accepts a root obtained elsewhere, as long as
     * it is a LinearLayout holding all eighteen ids.
     */
    public static ActivityTootComposeBinding bind(View rootView) {
        // id is reassigned before each lookup, so when a lookup returns null the variable still
        // holds that view's id for the error message below.
        int id = R.id_2.LinearLayoutForPicture;
        // A null result from b_2.a ends the chain at this view, and none of the later views are
        // looked up.
        ConstraintLayout LinearLayoutForPicture = (ConstraintLayout) b_2.a(rootView, id);
        if (LinearLayoutForPicture != null) {
            id = R.id_2.body_edit;
            EditText bodyEdit = (EditText) b_2.a(rootView, id);
            if (bodyEdit != null) {
                id = R.id_2.drafts_button;
                ImageButton draftsButton = (ImageButton) b_2.a(rootView, id);
                if (draftsButton != null) {
                    id = R.id_2.hashtag_button;
                    ImageButton hashtagButton = (ImageButton) b_2.a(rootView, id);
                    if (hashtagButton != null) {
                        id = R.id_2.list;
                        RecyclerView list = (RecyclerView) b_2.a(rootView, id);
                        if (list != null) {
                            id = R.id_2.local_only_button;
                            ImageButton localOnlyButton = (ImageButton) b_2.a(rootView, id);
                            if (localOnlyButton != null) {
                                id = R.id_2.mush_button_top;
                                ImageButton mushButtonTop = (ImageButton) b_2.a(rootView, id);
                                if (mushButtonTop != null) {
                                    id = R.id_2.picture1_image_view;
                                    RoundImageView picture1ImageView = (RoundImageView) b_2.a(rootView, id);
                                    if (picture1ImageView != null) {
                                        id = R.id_2.picture2_image_view;
                                        RoundImageView picture2ImageView = (RoundImageView) b_2.a(rootView, id);
                                        if (picture2ImageView != null) {
                                            id = R.id_2.picture3_image_view;
                                            RoundImageView picture3ImageView = (RoundImageView) b_2.a(rootView, id);
                                            if (picture3ImageView != null) {
                                                id = R.id_2.picture4_image_view;
                                                RoundImageView picture4ImageView = (RoundImageView) b_2.a(rootView, id);
                                                if (picture4ImageView != null) {
                                                    id = R.id_2.picture_select_button;
                                                    ImageButton pictureSelectButton = (ImageButton) b_2.a(rootView, id);
                                                    if (pictureSelectButton != null) {
                                                        id = R.id_2.sensitive_button;
                                                        Button sensitiveButton = (Button) b_2.a(rootView, id);
                                                        if (sensitiveButton != null) {
                                                            id = R.id_2.spoiler_button;
                                                            Button spoilerButton = (Button) b_2.a(rootView, id);
                                                            if (spoilerButton != null) {
                                                                id = R.id_2.spoiler_edit;
                                                                EditText spoilerEdit = (EditText) b_2.a(rootView, id);
                                                                if (spoilerEdit != null) {
                                                                    id = R.id_2.submit_button_top;
                                                                    Button submitButtonTop = (Button) b_2.a(rootView, id);
                                                                    if (submitButtonTop != null) {
                                                                        id = R.id_2.toolbar1;
                                                                        Toolbar toolbar1 = (Toolbar) b_2.a(rootView, id);
                                                                        if (toolbar1 != null) {
                                                                            id = R.id_2.visibility_button;
                                                                            ImageButton visibilityButton = (ImageButton) b_2.a(rootView, id);
                                                                            if (visibilityButton != null) {
                                                                                // Reached only when all eighteen lookups succeeded;
                                                                                // the root cast throws ClassCastException if the
                                                                                // layout's top element is not a LinearLayout.
                                                                                return new ActivityTootComposeBinding((LinearLayout) rootView, LinearLayoutForPicture, bodyEdit,
                                                                                        draftsButton, hashtagButton, list, localOnlyButton, mushButtonTop, picture1ImageView, picture2ImageView,
                                                                                        picture3ImageView, picture4ImageView, pictureSelectButton, sensitiveButton, spoilerButton, spoilerEdit,
                                                                                        submitButtonTop, toolbar1, visibilityButton);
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
        // Example: if spoiler_edit is missing, the checks up to spoiler_button pass and id equals
        // R.id_2.spoiler_edit. The message then carries that id's full resource name, and only
        // this first missing view is reported.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
