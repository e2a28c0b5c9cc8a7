package com.quadazo.tea.checkstand;

import static org.junit.Assert.assertEquals;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithTitleAndAnswersPrinterScanStop() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Checkstand", activity.getTitle().toString());
        List<Object> replies = new ArrayList<>();
        activity.getFlutterEngine().getDartExecutor().invokeFromDart("com.quadazo.tea.checkstand/printer",
                new MethodCall("printerScanStop", null), new MethodChannel.Result() {
                    public void success(Object result) { replies.add(result); }
                    public void error(String code, String message, Object details) { replies.add(code); }
                    public void notImplemented() { replies.add("notImplemented"); }
                });
        assertEquals(List.of("End scanning"), replies);
    }
}
