// Stand-in for iFlytek's RecognizerDialog: instead of listening to the microphone, the user types the phrase
// (EditText android.R.id.edit) and confirms (button android.R.id.button1); the phrase reaches the listener's
// onResult in iFlytek's result JSON ({"ws":[{"cw":[{"w":...}]}]}), an empty phrase reaches onError (10118, no speech).
// Init code is 0 once SpeechUtility.createUtility was called, else 21001 (speech component not installed).
package com.iflytek.cloud.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechUtility;

import org.json.JSONObject;

public class RecognizerDialog extends Dialog {
    private final EditText input;
    private RecognizerDialogListener listener;

    public RecognizerDialog(Context context, final InitListener initListener) {
        super(context);
        input = new EditText(context);
        input.setId(android.R.id.edit);
        input.setHint("请说出您要识别的内容");
        Button confirm = new Button(context);
        confirm.setId(android.R.id.button1);
        confirm.setText("确定");
        confirm.setOnClickListener(v -> confirm());
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(input);
        layout.addView(confirm);
        setContentView(layout);
        final int code = SpeechUtility.getUtility() != null ? 0 : 21001;
        if (initListener != null) {
            new Handler(Looper.getMainLooper()).post(() -> initListener.onInit(code));
        }
    }

    public void setListener(RecognizerDialogListener listener) {
        this.listener = listener;
    }

    /** Releases the recognizer: later confirmations reach no listener. */
    public void destroy() {
        listener = null;
    }

    private void confirm() {
        String phrase = input.getText().toString().trim();
        input.setText("");
        dismiss();
        if (listener == null) {
            return;
        }
        if (phrase.isEmpty()) {
            listener.onError(new SpeechError(10118, "您好像没有说话哦."));
            return;
        }
        String json = "{\"sn\":1,\"ls\":true,\"ws\":[{\"cw\":[{\"w\":" + JSONObject.quote(phrase) + "}]}]}";
        listener.onResult(new RecognizerResult(json), true);
    }
}
