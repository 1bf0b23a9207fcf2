/*
 * Holds the views of a friend list layout: a ConstraintLayout root plus a RecyclerView and a
 * SideIndexView. All three are passed in through the constructor and exposed as final fields.
 */
package com.kakao.sdk.friend.databinding;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.kakao.sdk.friend.view.SideIndexView;

public final class FriendListBinding implements ViewBinding {
    public final ConstraintLayout root;

    public final RecyclerView recyclerView;

    public final SideIndexView sideIndexView;

    @Override
    public final View getRoot() {
        // Returns the same root the constructor received, which is the view that ViewBinding
        // callers treat as the whole layout.
        return root;
    }

    public FriendListBinding(
        ConstraintLayout root,
        RecyclerView recyclerView,
        SideIndexView sideIndexView
    ) {
        // No null checks are made here; the views are stored exactly as given.
        this.root = root;
        this.recyclerView = recyclerView;
        this.sideIndexView = sideIndexView;
    }
}
