package com.cynorix.msdk.inappreview;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.cynorix.msdk.core.datareport.DataReportManager;
import com.cynorix.msdk.tools.ActivityUtil;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import org.json.JSONObject;

public class InAppReviewManager {

    private InAppReviewManager() { }

    /**
     * The holder class is initialized on first access, so INSTANCE is built once, lazily, with no
     * locking here.
     */
    public static InAppReviewManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void launchReviewFlow() {
        ReviewManager manager = ReviewManagerFactory.create(ActivityUtil.getInstance().getCurrentActivity());
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We got the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();

                // The activity is looked up again inside the callback rather than captured
                // earlier, so the flow launches on whatever activity ActivityUtil reports when the
                // request completes.
                Task<Void> flow = manager.launchReviewFlow(ActivityUtil.getInstance().getCurrentActivity(), reviewInfo);
                flow.addOnCompleteListener(task1 -> {
                    // The flow has finished. The API does not indicate whether the user
                    // reviewed or not, or even whether the review dialog was shown. Thus, no
                    // matter the result, we continue our app flow.
                });

                // The event is sent right after the flow is launched, not when it finishes, so
                // result_code 1 only means a ReviewInfo was obtained.
                try {
                    JSONObject reviewParams = new JSONObject();
                    reviewParams.put("result_code", 1);
                    reviewParams.put("result_message", "");
                    DataReportManager.getInstance().trackEvent("__review_store__", reviewParams.toString());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                // There was some problem, continue regardless of the result.
                try {
                    JSONObject reviewParams = new JSONObject();
                    reviewParams.put("result_code", 0);
                    // If the exception message is null, JSONObject.put removes the key, so the
                    // reported JSON then has only result_code.
                    reviewParams.put("result_message", task.getException().getMessage());
                    DataReportManager.getInstance().trackEvent("__review_store__", reviewParams.toString());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void launchStoreReview() {
        try {
            String packageName = ActivityUtil.getInstance().getCurrentActivity().getPackageName(); //包名
            if (TextUtils.isEmpty(packageName)) {
                return;
            }
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // Pinning the intent to the Play Store app means startActivity throws when that app is
            // absent. The catch below swallows the exception, and the event lines after it are
            // skipped.
            goToMarket.setPackage("com.android.vending");
            // NEW_TASK lets the store open in its own task rather than on top of this app's
            // activity stack.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ActivityUtil.getInstance().getCurrentActivity().startActivity(goToMarket);

            // Reached only after startActivity returned without throwing.
            JSONObject reviewParams = new JSONObject();
            reviewParams.put("result_code", 0);
            reviewParams.put("result_message", "");
            DataReportManager.getInstance().trackEvent("__review_store__", reviewParams.toString());

        } catch (Throwable e) {
            // 没有安装应用市场，无法跳转
        }
    }

    private static class SingletonHolder {
        private static InAppReviewManager INSTANCE = new InAppReviewManager();
    }

}
