/*
 * Checks two small friend-picker pieces. A FriendListBinding built from the inflated friend_list
 * layout holds the root and its two children in layout order. PickerUsersCallback hands the users
 * and error it completes with to its function unchanged.
 */
package com.kakao.sdk.friend;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.LayoutInflater;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.kakao.sdk.friend.databinding.FriendListBinding;
import com.kakao.sdk.friend.network.model.PickerUsers;
import com.kakao.sdk.friend.picker.PickerUsersCallback;
import com.kakao.sdk.friend.view.SideIndexView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FriendTest {
    @Test
    public void friendListBindingHoldsTheInflatedViews() {
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.friend_list, null);
        // The binding is built by hand from views found by id, so the checks below tie each field
        // to its position in the layout.
        FriendListBinding binding = new FriendListBinding((ConstraintLayout) root,
            (RecyclerView) root.findViewById(R.id.recycler_view), (SideIndexView) root.findViewById(R.id.side_index_view));

        assertSame(root, binding.getRoot());
        assertSame(binding.recyclerView, binding.root.getChildAt(0));
        assertSame(binding.sideIndexView, binding.root.getChildAt(1));
    }

    @Test
    public void pickerUsersCallbackHandsTheAnswerOn() {
        PickerUsers users = new PickerUsers();
        Object[] got = new Object[2];
        new PickerUsersCallback((u, e) -> {
            got[0] = u;
            got[1] = e;
            // The callback takes a Kotlin function, so the Java lambda must return Unit.INSTANCE.
            return kotlin.Unit.INSTANCE;
        }).onComplete(users, null);

        assertSame(users, got[0]);
        assertNull(got[1]);
    }
}
