/*
 * Runs a Unity game only after two gates: onCreate first requires stored consent from ConsentStore
 * and otherwise hands off to the privacy screen, then starts the UnionFcmSDK account check. Only a
 * success callback with a non-null user calls startGame, which creates the UnityPlayer and makes
 * it the content view. Until then mUnityPlayer is null, so every lifecycle, memory, configuration
 * and input override checks for null and falls back to the Activity default. The resumed flag and
 * window focus are tracked meanwhile so startGame can replay them to the late-created player.
 */
package com.miredex.cardcastle;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Toast;

import com.miredex.cardcastle.privacy.ConsentStore;
import com.anythink.network.toutiao.TTATInitManager;
import com.bytedance.sdk.openadsdk.LocationProvider;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.m3839.sdk.single.UnionFcmParam;
import com.m3839.sdk.single.UnionFcmSDK;
import com.m3839.sdk.single.UnionFcmUser;
import com.m3839.sdk.single.UnionV2FcmListener;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;

@SuppressWarnings("deprecation")
public final class CardCastleGameActivity extends Activity implements IUnityPlayerLifecycleEvents {
    /** UnityPlayer 在校验成功后创建；校验完成前请勿调用任何 UnityPlayer 方法。 */
    protected UnityPlayer mUnityPlayer;

    /**
     * resumed follows onResume/onPause even while no player exists, so startGame knows whether to
     * resume the new player; verifying is set once onCreate passes the consent check and decides
     * whether onDestroy releases the SDK.
     */
    private boolean resumed, verifying;

    private static final String GAME_ID = "YOUR_GAME_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is attached, which happens
        // later in startGame.
        requestWindowFeature(Window.FEATURE_NO_TITLE);   // 禁用窗口标题

        super.onCreate(savedInstanceState);

        // 未同意协议 → 回到隐私页
        if (!ConsentStore.hasCurrentConsent(this)) {
            // Returning here leaves verifying false and mUnityPlayer null, so onDestroy skips both
            // releases and every other override falls through to Activity defaults.
            ConsentStore.returnToPrivacy(this);
            return;
        }

        // 3839 账号校验：成功才创建 UnityPlayer 并启动游戏
        verifying = true;
        // Each listener callback posts its work through runOnUiThread, so finishing, toasts and
        // player creation all run on the UI thread.
        UnionFcmSDK.init(this, new UnionFcmParam.Builder()
                .setGameId(GAME_ID)
                .setOrientation(0)
                .build(), new UnionV2FcmListener() {
            @Override
            public void onSucceed(UnionFcmUser user) {
                // The null check before startGame keeps a repeated success callback from creating
                // a second UnityPlayer.
                runOnUiThread(() -> {
                    // The result can arrive after the activity is finishing or destroyed; it is
                    // dropped then rather than acting on a dead activity.
                    if (isFinishing() || isDestroyed()) return;
                    // 未取得用户：直接关闭
                    if (user == null) {
                        finish();
                        return;
                    }
                    // 校验通过 → 进入游戏
                    if (mUnityPlayer == null) startGame();
                });
            }

            @Override
            public void onFailed(int code, String message) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    // Any failure code ends the session: the SDK's message is shown and the
                    // activity finishes, so no game starts without a passing check.
                    Toast.makeText(CardCastleGameActivity.this, message, Toast.LENGTH_LONG).show();
                    finish();
                });
            }
        });
    }

    private void startGame() {
        // Before the player starts, the ad network's custom controller is set to refuse location:
        // isCanUseLocation is false and no location provider is supplied.
        TTATInitManager.getInstance().setTtCustomController(new TTCustomController() {
            @Override
            public boolean isCanUseLocation() {
                return false;
            }

            @Override
            public LocationProvider getTTLocation() {
                return null;
            }
        });
        // The activity is both the context and the lifecycle listener, which routes unload and
        // quit notifications to the callbacks below.
        mUnityPlayer = new UnityPlayer(this, this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
        // Lifecycle calls that arrived while mUnityPlayer was null did nothing, so current state
        // is replayed; for example, if onResume ran before the check succeeded, resumed is true
        // and the new player is resumed at once.
        if (resumed) mUnityPlayer.onResume();
        if (hasWindowFocus()) mUnityPlayer.windowFocusChanged(true);
    }

    // UnityPlayer 被卸载：将任务移到后台
    @Override
    public void onUnityPlayerUnloaded() {
        // The true argument lets the task move back even when this activity is not its root; the
        // activity is not finished.
        moveTaskToBack(true);
    }

    @Override
    public void onUnityPlayerQuitted() {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // 更新 Intent，以便 getIntent() 返回最新的 Intent
        super.onNewIntent(intent);
        setIntent(intent);
        // Before the game starts the intent is only stored; once the player exists it is forwarded
        // too.
        if (mUnityPlayer != null) mUnityPlayer.newIntent(intent);
    }

    @Override
    protected void onDestroy() {
        if (mUnityPlayer != null) {
            // The player is destroyed, then the SDK released, then super called, undoing setup in
            // reverse order.
            mUnityPlayer.destroy();
        }
        // 仅在初始化过 UnionFcmSDK 时释放
        if (verifying) UnionFcmSDK.releaseSDK();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mUnityPlayer != null) {
            mUnityPlayer.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mUnityPlayer != null) {
            mUnityPlayer.onStop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag is updated before the null check so the state is kept even when no player
        // exists yet.
        resumed = false;
        if (mUnityPlayer != null) {
            mUnityPlayer.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (mUnityPlayer != null) {
            mUnityPlayer.onResume();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mUnityPlayer != null) {
            mUnityPlayer.lowMemory();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the most severe running trim level is forwarded; other levels get the default
        // handling.
        if (mUnityPlayer != null && level == TRIM_MEMORY_RUNNING_CRITICAL) {
            mUnityPlayer.lowMemory();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mUnityPlayer != null) {
            mUnityPlayer.configurationChanged(newConfig);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mUnityPlayer != null) {
            mUnityPlayer.windowFocusChanged(hasFocus);
        }
    }

    // ACTION_MULTIPLE 按键事件直接交给 UnityPlayer
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_MULTIPLE events are injected directly; ordinary presses and releases go
        // through normal dispatch, reaching the onKeyDown and onKeyUp overrides that forward them
        // to the player.
        if (mUnityPlayer == null || event.getAction() != KeyEvent.ACTION_MULTIPLE)
            return super.dispatchKeyEvent(event);
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Without a player, keys keep default Activity handling while the account check runs.
        if (mUnityPlayer == null) return super.onKeyUp(keyCode, event);
        return mUnityPlayer.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mUnityPlayer == null) return super.onKeyDown(keyCode, event);
        return mUnityPlayer.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mUnityPlayer == null) return super.onTouchEvent(event);
        return mUnityPlayer.onTouchEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (mUnityPlayer == null) return super.onGenericMotionEvent(event);
        return mUnityPlayer.onGenericMotionEvent(event);
    }
}
