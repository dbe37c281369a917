/*
 * Shows the rebate rules in a bottom sheet. It first asks the server for the user's VIP level,
 * then loads the rules, fills a list of per-game rows with eight rate columns, and renders an HTML
 * description in a WebView. Control runs onCreateView, then main, then onLoadData, then loadRlues,
 * so the level is stored before any row is bound and every tier highlight reads it. The rows and
 * the web page finish on their own, and the content panel becomes visible only once both the
 * recyclerData and txtData flags are set. onStart hides the navigation bar, with a separate path
 * for Android 11 and later.
 */
package com.albetix.phone.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.albetix.phone.AppConfig;
import com.albetix.phone.R;
import com.albetix.phone.bean.KingSalaryBean;
import com.albetix.phone.bean.RebateRuleBean;
import com.albetix.phone.bean.RebateRuleItemBean;
import com.albetix.phone.bean.RebateRuleItemLevelRateBean;
import com.albetix.phone.custom.RadiusCardView;
import com.albetix.phone.dialog.BaseBottomSheetDialogFragment;
import com.albetix.phone.http.HttpCallback;
import com.albetix.phone.http.HttpUtil;
import com.albetix.phone.utils.CommonUtil;
import com.albetix.phone.utils.DialogUitl;
import com.albetix.phone.utils.DpUtil;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.List;
import java.util.Locale;

public class RebateDialog extends BaseBottomSheetDialogFragment {
    private RecyclerView recyclerView;
    private BaseQuickAdapter<RebateRuleItemBean, BaseViewHolder> adapter;
    /**
     * Holds the rule description after CommonUtil.getHtmlData has wrapped it; it is written and
     * loaded into the WebView in the rules callback.
     */
    public String rebate_rule_desc;
    private WebView web;
    private View vContent;
    /**
     * Loading dialog created by each loadRlues call and dismissed in onFinish, or in onDestroy if
     * it is still showing.
     */
    Dialog dialog;
    RadiusCardView loRootRadiusCardView;
    View viewRoot;

    /**
     * Stays 0 until the VIP response arrives. Tiers are: 0 on its own, then 1–10, 11–20, 21–30,
     * 31–40, 41–50 and 51–60, then everything above 60 as tier 7.
     */
    int level;

    public int getLayoutId() {
        return R.layout.dialog_rebate;
    }


    /**
     * The context must be an AbsActivity; any other context fails the cast with
     * ClassCastException.
     */
    public static void show(Context context) {
        new RebateDialog().show(((AbsActivity) context).getSupportFragmentManager(), "RebateDialog");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppBottomSheetDialogStyle);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent. The findViewById below searches only this root, so it must be
        // assigned before main runs.
        viewRoot = LayoutInflater.from(getContext()).inflate(getLayoutId(), null);

        // 使用post确保在View完成布局后执行
        viewRoot.post(new Runnable() {
            @Override
            public void run() {
                // Posting defers the lookup until the dialog has laid out its Material sheet
                // container. The collapsed height is then set to 626dp in pixels.
                BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(getDialog().findViewById(R.id.design_bottom_sheet));
                bottomSheetBehavior.setPeekHeight(DpUtil.dip2px(getContext(), 626.0));
            }
        });
        // Binds views and starts the network chain before the view is returned, so loading begins
        // as soon as the sheet is created.
        main();
        return viewRoot;
    }

    /**
     * Parses the server's dot-decimal text and reformats it in the default locale with grouping
     * and at most two decimals: "1234.5" becomes "1,234.5" and "3" stays "3". Text that cannot be
     * parsed is returned unchanged.
     */
    public String formatMoney(String money) {
        try {
            Number number = NumberFormat.getInstance(Locale.US).parse(money);
            DecimalFormat decimalFormat = new DecimalFormat("#,##0.##");
            return decimalFormat.format(number);
        } catch (ParseException e) {
            System.err.println("Invalid money format: " + money);
            return money;
        }
    }


    /**
     * Searches viewRoot rather than the fragment's own view; calling it before onCreateView has
     * inflated the root throws NullPointerException.
     */
    public <T extends View> T findViewById(@IdRes int idRes) {
        return viewRoot.findViewById(idRes);
    }

    public void main() {
        web = findViewById(R.id.web);
        vContent = findViewById(R.id.vContent);
        // JavaScript must stay enabled, because adjustWebViewHeight measures the page through
        // evaluateJavascript.
        web.getSettings().setJavaScriptEnabled(true); // 启用JavaScript
        web.getSettings().setDomStorageEnabled(true); // 启用DOM存储（如果需要）
        web.getSettings().setUseWideViewPort(true);
        web.getSettings().setLoadWithOverviewMode(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Marks the HTML as done. If no row has bound yet, the panel stays INVISIBLE,
                // which keeps its space, and convert reveals it later.
                txtData = true;
                vContent.setVisibility(recyclerData ? View.VISIBLE : View.INVISIBLE);
                adjustWebViewHeight();
            }
        });
        loRootRadiusCardView = findViewById(R.id.loRootRadiusCardView);
        // The card's close listener is the one place that dismisses the fragment.
        loRootRadiusCardView.setOnCloseListener(new RadiusCardView.OnCloseListener() {
            @Override
            public void onClose() {
                dismiss();
            }
        });
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backClick(view);
            }
        });

        // While a finger is down on the back icon, the parent views are told not to steal the
        // gesture, so a small drag is not taken by the sheet's drag handling.
        findViewById(R.id.ivBack).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 当手指按下时，禁用父视图的触摸事件拦截
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // 当手指抬起或事件被取消时，恢复父视图的触摸事件拦截
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return false; // 返回false以允许事件继续传递给其他监听器
            }
        });
        // 设置 RecyclerView
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Binds one rebate rule per row. Each bind also reapplies the level highlighting, because
        // rows are recycled.
        adapter = new BaseQuickAdapter<RebateRuleItemBean, BaseViewHolder>(R.layout.item_rebate) {
            @Override
            public void convert(BaseViewHolder holder, RebateRuleItemBean item) {
                // Set on every bind; together with txtData it decides whether the panel is shown.
                recyclerData = true;
                vContent.setVisibility(txtData ? View.VISIBLE : View.INVISIBLE);
                holder.setText(R.id.tvName, item.getGame());
                holder.setText(R.id.tvName2, AppConfig.getInstance().exchangeLocalMoney(item.getMoney(), true) + "+");
                holder.setText(R.id.tvName3, AppConfig.getInstance().exchangeLocalMoney(item.getMax_rebate(), true));
                // The rates list needs at least eight entries, indexes 0 to 7 matching the tier
                // columns. Fewer entries throw IndexOutOfBoundsException.
                holder.setText(R.id.tvLevel0, formatMoney(item.getRates().get(0).getRebate_rate()) + "%");
                holder.setText(R.id.tvLevel1, formatMoney(item.getRates().get(1).getRebate_rate()) + "%");
                holder.setText(R.id.tvLevel2, formatMoney(item.getRates().get(2).getRebate_rate()) + "%");
                holder.setText(R.id.tvLevel3, formatMoney(item.getRates().get(3).getRebate_rate()) + "%");
                holder.setText(R.id.tvLevel4, formatMoney(item.getRates().get(4).getRebate_rate()) + "%");
                holder.setText(R.id.tvLevel5, formatMoney(item.getRates().get(5).getRebate_rate()) + "%");
                holder.setText(R.id.tvLevel6, formatMoney(item.getRates().get(6).getRebate_rate()) + "%");
                holder.setText(R.id.tvLevel7, formatMoney(item.getRates().get(7).getRebate_rate()) + "%");

                // Exactly one marker matches a non-negative level. For example, level 15 shows
                // only vChoose2.
                holder.setVisible(R.id.vChoose0, level == 0);
                holder.setVisible(R.id.vChoose1, level > 0 && level <= 10);
                holder.setVisible(R.id.vChoose2, level > 10 && level <= 20);
                holder.setVisible(R.id.vChoose3, level > 20 && level <= 30);
                holder.setVisible(R.id.vChoose4, level > 30 && level <= 40);
                holder.setVisible(R.id.vChoose5, level > 40 && level <= 50);
                holder.setVisible(R.id.vChoose6, level > 50 && level <= 60);
                holder.setVisible(R.id.vChoose7, level > 60);
                holder.setGone(R.id.loLevel0, level == 0);
                // level0 is the level shifted up by 10, so a row shows the column of the current
                // tier and the next one. Level 15 shows loLevel2 and loLevel3 (25). Level 0 shows
                // loLevel0 and loLevel1. Level 65 shows only loLevel7, since both values fall
                // above 60.
                int level0 = level + 10;
                holder.setGone(R.id.loLevel1, level == 0 || (level > 0 && level <= 10) || (level0 > 0 && level0 <= 10));
                holder.setGone(R.id.loLevel2, (level > 10 && level <= 20) || (level0 > 10 && level0 <= 20));
                holder.setGone(R.id.loLevel3, (level > 20 && level <= 30) || (level0 > 20 && level0 <= 30));
                holder.setGone(R.id.loLevel4, (level > 30 && level <= 40) || (level0 > 30 && level0 <= 40));
                holder.setGone(R.id.loLevel5, (level > 40 && level <= 50) || (level0 > 40 && level0 <= 50));
                holder.setGone(R.id.loLevel6, (level > 50 && level <= 60) || (level0 > 50 && level0 <= 60));
                holder.setGone(R.id.loLevel7, level > 60 || level0 > 60);
                int pos = holder.getAbsoluteAdapterPosition();
                int next = pos + 1;
                // The divider appears only when a next row exists and belongs to a different game.
                // It marks the end of each game group but not the last row.
                holder.setVisible(R.id.vLine, !(next >= adapter.getItemCount() || item.getGame().equals(adapter.getItem(next).getGame())));
            }
        };
        recyclerView.setAdapter(adapter);

        onLoadData();
    }

    public void onLoadData() {
        // The level must be known before the rules load, so loadRlues is called only from this
        // callback.
        HttpUtil.getFengLuVIP(new HttpCallback() {
            @Override
            public void onSuccess(int code, String msg, String[] info) {
                // With no payload, the rules are never requested, no loading dialog appears and
                // the panel stays invisible.
                if (info == null || info.length == 0) {
                    return;
                }
                KingSalaryBean bean = new Gson().fromJson(info[0], new TypeToken<KingSalaryBean>() {
                }.getType());
                // The level arrives as text; a non-numeric value throws NumberFormatException
                // here.
                level = Integer.parseInt(bean.getLevel());
                loadRlues();
            }
        });
    }

    /**
     * Each flag is set by one path, the row binding and the page load. Whichever finishes second
     * makes vContent visible.
     */
    public boolean recyclerData = false;
    public boolean txtData = false;


    public void loadRlues() {
        Context context = getContext();
        // getContext is null once the fragment is detached; returning avoids building a dialog
        // without a context.
        if (context == null) {
            return;
        }
        dialog = DialogUitl.loadingDialog(context);
        dialog.show();
        HttpUtil.getRebateRules(new HttpCallback() {
            @Override
            public void onSuccess(int code, String msg, String[] info) {
                // Unlike the VIP callback, this reads info[0] without checking that the payload is
                // non-empty.
                RebateRuleBean bean = new Gson().fromJson(info[0], new TypeToken<RebateRuleBean>() {
                }.getType());
                rebate_rule_desc = CommonUtil.getHtmlData(bean.getRebate_rule_desc());
                List<RebateRuleItemBean> rules = bean.getRebate_rules();
                // Replacing the data triggers row binding, which sets recyclerData.
                adapter.setNewData(rules);
                // The description is loaded as inline HTML with no base URL, so relative links
                // inside it have nothing to resolve against.
                web.loadDataWithBaseURL(null, rebate_rule_desc, "text/html", "utf-8", null);
                // Header markers use the same tier ranges as the rows. For example, level 35 shows
                // only ivCheck4 and vChoose4.
                findViewById(R.id.ivCheck0).setVisibility(level == 0 ? View.VISIBLE : View.INVISIBLE);
                findViewById(R.id.vChoose0).setVisibility(level == 0 ? View.VISIBLE : View.INVISIBLE);
                findViewById(R.id.ivCheck1).setVisibility(level > 0 && level <= 10 ? View.VISIBLE : View.INVISIBLE);
                findViewById(R.id.vChoose1).setVisibility(level > 0 && level <= 10 ? View.VISIBLE : View.INVISIBLE);
                findViewById(R.id.ivCheck2).setVisibility(level > 10 && level <= 20 ? View.VISIBLE : View.INVISIBLE);
                findViewById(R.id.vChoose2).setVisibility(level > 10 && level <= 20 ? View.VISIBLE : View.INVISIBLE);
                findViewById(R.id.ivCheck3).setVisibility(level > 20 && level <= 30 ? View.VISIBLE : View.INVISIBLE);
                findViewById(R.id.vChoose3).setVisibility(level > 20 && level <= 30 ? View.VISIBLE : View.INVISIBLE);
                findViewById(R.id.ivCheck4).setVisibility(level > 30 && level <= 40 ? View.VISIBLE : View.INVISIBLE);
                findViewById(R.id.vChoose4).setVisibility(level > 30 && level <= 40 ? View.VISIBLE : View.INVISIBLE);
                findViewById(R.id.ivCheck5).setVisibility(level > 40 && level <= 50 ? View.VISIBLE : View.INVISIBLE);
                findViewById(R.id.vChoose5).setVisibility(level > 40 && level <= 50 ? View.VISIBLE : View.INVISIBLE);
                findViewById(R.id.ivCheck6).setVisibility(level > 50 && level <= 60 ? View.VISIBLE : View.INVISIBLE);
                findViewById(R.id.vChoose6).setVisibility(level > 50 && level <= 60 ? View.VISIBLE : View.INVISIBLE);
                findViewById(R.id.ivCheck7).setVisibility(level > 60 ? View.VISIBLE : View.INVISIBLE);
                findViewById(R.id.vChoose7).setVisibility(level > 60 ? View.VISIBLE : View.INVISIBLE);
                //等级还有10级下去，
                int level0 = level + 10;
                // Header columns follow the same current-plus-next-tier rule as each row, so the
                // header and the rows stay aligned.
                findViewById(R.id.loLevel0).setVisibility(level == 0 ? View.VISIBLE : View.GONE);
                findViewById(R.id.loLevel1).setVisibility((level == 0 || (level > 0 && level <= 10) || (level0 > 0 && level0 <= 10)) ? View.VISIBLE : View.GONE);
                findViewById(R.id.loLevel2).setVisibility((level > 10 && level <= 20) || (level0 > 10 && level0 <= 20) ? View.VISIBLE : View.GONE);
                findViewById(R.id.loLevel3).setVisibility((level > 20 && level <= 30) || (level0 > 20 && level0 <= 30) ? View.VISIBLE : View.GONE);
                findViewById(R.id.loLevel4).setVisibility((level > 30 && level <= 40) || (level0 > 30 && level0 <= 40) ? View.VISIBLE : View.GONE);
                findViewById(R.id.loLevel5).setVisibility((level > 40 && level <= 50) || (level0 > 40 && level0 <= 50) ? View.VISIBLE : View.GONE);
                findViewById(R.id.loLevel6).setVisibility((level > 50 && level <= 60) || (level0 > 50 && level0 <= 60) ? View.VISIBLE : View.GONE);
                findViewById(R.id.loLevel7).setVisibility((level > 60 || level0 > 60) ? View.VISIBLE : View.GONE);

                // Runs after layout so that layout params and padding are set.
                recyclerView.post(() -> {
                    if (recyclerView.getAdapter() == null) {
                        return;
                    }
                    ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
                    int rvPadding = recyclerView.getPaddingTop() + recyclerView.getPaddingBottom();
                    // The list gets a fixed height of 28dp per rule plus vertical padding. For
                    // example, 5 rules give 140dp plus padding, so every row is laid out inside
                    // the sheet.
                    params.height = rvPadding + DpUtil.dp2px(28) * rules.size();
                    recyclerView.setLayoutParams(params);
                });
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // The loading dialog is dismissed here rather than in onSuccess.
                dialog.dismiss();
            }
        });
    }

    public void backClick(View view) {
        // Starts the card's close animation instead of dismissing at once; dismissal comes through
        // the close listener set in main.
        loRootRadiusCardView.performCloseAnimation();
    }

    private void adjustWebViewHeight() {
        // The script returns the smaller of the body and document scroll heights, with 0 when
        // either is missing.
        web.evaluateJavascript(
                "(function() { var bodyHeight = document.body.scrollHeight || 0;" +
                        "var docHeight = document.documentElement.scrollHeight || 0;" +
                        "return Math.min(bodyHeight, docHeight); })();",
                result -> {
                    // evaluateJavascript hands back the result as a string, and the literal "null"
                    // when there is no value, so that case is skipped.
                    if (result != null && !result.equals("null")) {
                        int height = Integer.parseInt(result);
                        ViewGroup.LayoutParams params = web.getLayoutParams();
                        // Capped at 500dp in pixels. With a density of 2, a reported 800 stays
                        // 800, while 1400 becomes 1000.
                        params.height = Math.min(height, DpUtil.dip2px(getContext(), 500.0));
                        web.setLayoutParams(params);
                    }
                });
    }

    private void hideNavigationBar() {
        if (getDialog() != null && getDialog().getWindow() != null) {
            View decorView = getDialog().getWindow().getDecorView();
            // Legacy flags for Android 10 and earlier. They lay the content out behind the bars
            // and hide the navigation bar; sticky immersive lets a swipe reveal it only briefly.
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // 隐藏导航栏
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY // 沉浸式粘性模式（可选）
            );
        }
    }

    // 替代方案：使用OnSystemUiVisibilityChangeListener监听变化
    private void setupSystemUiVisibilityListener() {
        if (getDialog() != null && getDialog().getWindow() != null) {
            View decorView = getDialog().getWindow().getDecorView();
            // If the navigation-hidden bit is cleared, meaning the bar has come back, it is hidden
            // again.
            decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
                // 如果导航栏显示了，则重新隐藏它
                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    hideNavigationBar();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Cancels requests registered under these two tags, then closes a loading dialog that is
        // still showing, so the window is not left open after the fragment is gone.
        HttpUtil.cancel("KingrewardList");
        HttpUtil.cancel("User.getRebateRules");
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // On Android 11 and later, the insets controller hides the navigation bar and lets a swipe
        // show it for a short time; older versions use the flag-based methods above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ 使用新API
            Window window = getDialog().getWindow();
            if (window != null) {
                final WindowInsetsController insetsController = window.getInsetsController();
                if (insetsController != null) {
                    insetsController.hide(WindowInsets.Type.navigationBars());
                    insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            }
        } else {
            // Android 10 及以下使用传统方式
            hideNavigationBar();
            // 监听系统UI可见性变化
            setupSystemUiVisibilityListener();
        }
    }
}
