package app.launcher;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.wayecai.launcher.HomeActivity;
import cn.wayecai.launcher.YecaiApp;
import ui.UiFactory;

// A panel of the home screen's drawer; its buttons reach the home activity through it. As a
// Runnable it shows the saved music app again (after a pick).
public final class HomePanel extends LinearLayout implements Runnable {
    public final HomeActivity home;
    public final TextView musicLabel;
    /** What the user wants to tell the launcher's makers. */
    public final EditText input;

    public HomePanel(HomeActivity home) {
        super(home);
        this.home = home;
        setOrientation(VERTICAL);
        LinearLayout music = new LinearLayout(home);
        musicLabel = UiFactory.text(home, "", 16.0F, UiFactory.textPrimary);
        music.addView(musicLabel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0F));
        // The dispatcher gets this panel both as its target and as the Runnable that refreshes the
        // label.
        music.addView(UiFactory.button(home, "选音乐软件", false, new ClickDispatcher(0, this, this)));
        addView(music);
        LinearLayout say = new LinearLayout(home);
        input = new EditText(home);
        input.setHint("给野菜提意见或问题");
        say.addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0F));
        // The send button receives the input field itself.
        say.addView(UiFactory.button(home, "发送", true, new ClickDispatcher(1, this, input)));
        addView(say);
        // Fills the label once at construction. Later runs refresh it after a pick.
        run();
    }

    @Override
    public final void run() {
        String pkg = home.stateStore.state().musicApp;
        // An empty musicApp means automatic choice. pkg must not be null, since isEmpty is called
        // on it.
        musicLabel.setText("音乐软件：" + (pkg.isEmpty() ? "自动" : YecaiApp.instance.repository.getLabel(pkg)));
    }
}
