/*
 * Runs the slide-in text panel of the keyboard bar: text typed into its field is turned into key
 * events and sent to the RDP session when the send button is tapped. The constructor finds the
 * send button, text field and panel inside the container view it is given, so that view must
 * already contain them. Sliding in or out also moves input focus between the text field and
 * RdpViewActivity, so the context must be that activity.
 */
package com.garsadex.vpn.client.rdp.tablet;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garsadex.vpn.client.rdp.session.KeyMap;
import com.garsadex.vpn.client.rdp.session.RdpView;

public class KeyboardInputPanel implements View.OnClickListener{

    // Virtual Keyboard panel
    private Context context = null;
    private RdpView session = null;
    private KeyMap keyMapper = null;

    private Button sendButton = null;
    private EditText inputText = null;
    LinearLayout panel = null;

    public KeyboardInputPanel(Context context, RdpView session, View container){
        this.context = context;
        this.session = session;
        this.keyMapper = KeyMap.getInstance(context);
        this.sendButton = (Button)container.findViewById(2131165230);
        this.inputText = (EditText)container.findViewById(2131165229);
        this.panel = (LinearLayout)container.findViewById(2131165217);
        sendButton.setOnClickListener(this);
    }

    /**
     * The field takes focus and the activity is told to drop its own input focus;
     * releaseInputField gives it back.
     */
    private void focusInputField() {
        inputText.requestFocus();
        ((RdpViewActivity)context).setInputFocus(false);
    }

    private void releaseInputField() {
        ((RdpViewActivity)context).setInputFocus(true);
    }

    /**
     * ASCII characters with a scan code from KeyMap are sent as type 4 events, with shift for A to
     * Z and for characters KeyMap marks special; ASCII with scan code 0 and every non-ASCII
     * character are sent as type 5 events carrying the char value. An empty field sends nothing,
     * and the field is cleared afterwards.
     */
    private void sendTypedText(){
        String s = inputText.getText().toString();

        if(s==null || s.length()==0){
            return ;
        }

        for(int i=0; i<s.length(); i++){
            char c = s.charAt(i);

            // for ascii char
            if(c < 0x80){
                int scanCode = keyMapper.getScanCode(c);

                if(scanCode != 0){
                    boolean isSpecial = keyMapper.isSpecialChar(c);
                    boolean isShift = false;

                    // check if is upper case
                    if((c>='A') && (c<='Z')){
                        isShift = true;
                    }
                    else if(isSpecial) {
                        isShift = true;
                    }

                    // 54 is the shift scan code; 0 marks key down, 49152 key up
                    if(isShift){
                        session.sendInputEvent(4, 0, 54);
                        session.sendInputEvent(4, 0, scanCode);
                        session.sendInputEvent(4, 49152, 54);

                        session.sendInputEvent(4, 0, 54);
                        session.sendInputEvent(4, 49152, scanCode);
                        session.sendInputEvent(4, 49152, 54);
                    } else {
                        session.sendInputEvent(4, 0, scanCode);
                        session.sendInputEvent(4, 49152, scanCode);
                    }
                } else {
                    session.sendInputEvent(5, 0, c);
                    session.sendInputEvent(5, 49152, c);
                }
            } else {
                session.sendInputEvent(5, 0, c);
                session.sendInputEvent(5, 49152, c);
            }
        }
        inputText.setText("");
    }

    public void setPanelVisibility(int visibility) {
        panel.setVisibility(visibility);
    }

    /**
     * set current active rdp session
     */
    public void setSession(RdpView session) {
        this.session = session;
    }

    public boolean isPanelShown() {
        return panel.isShown();
    }

    /**
     * Focus moves first, then the panel becomes visible and slides from one panel width to the
     * right into place over 200 ms.
     */
    public void slideIn() {

        focusInputField();

        Animation slideIn = new TranslateAnimation(panel.getWidth(), 0, 0, 0);
        slideIn.setDuration(200);

        panel.setVisibility(View.VISIBLE);
        panel.startAnimation(slideIn);
    }

    /**
     * Slides right by the panel width over 300 ms without changing visibility here; a
     * PanelAnimationListener holding this panel is attached to the animation.
     */
    public void slideOut() {
        releaseInputField();
        Animation slideOut = new TranslateAnimation(0, panel.getWidth(), 0, 0);
        slideOut.setDuration(300);

        panel.startAnimation(slideOut);
        slideOut.setAnimationListener(new PanelAnimationListener(this));
    }

    @Override
    public void onClick(View v) {
        // Only the send button is registered with this listener; the id check still keeps any
        // other view from sending text.
        if(v.getId() == 2131165230){
            sendTypedText();
        }
    }
}
