package ru.zenrenix.www;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import ru.zenrenix.www.ui.MainActivity;

/**
 * The start command (README), not a test (surefire runs it only when named): the dispatch
 * stand-in and the app under Robolectric, launched as Android launches it and pointed at the
 * stand-in by its settings; once logged in it prints the main screen's visible texts and writes
 * target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Rule
    public final DispatchFixture dispatch = new DispatchFixture();

    @Test
    public void start() throws IOException, InterruptedException {
        MainActivity main = dispatch.launchLoggedIn();
        Thread.sleep(1000); // what the server sends after login
        DispatchFixture.idle();
        View screen = main.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        visibleTexts(screen, texts);
        System.out.println("Main screen:\n" + texts);
        Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(png));
        try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Written target/main-screen.png");
    }

    private static void visibleTexts(View view, StringBuilder texts) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
