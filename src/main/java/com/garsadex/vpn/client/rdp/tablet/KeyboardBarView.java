/*
 * Builds a bar of on-screen keys for a remote desktop session and turns taps into scan-code events
 * sent through RdpView.sendInputEvent. The constructor inflates the layout, registers this
 * listener on the toggle and on every id in buttonIds, and creates a KeyboardInputPanel that finds
 * its widgets in the same root view. onClick routes each tap to the panel toggle, to the latching
 * modifier buttons (KtSelectButton), or to one-shot key buttons. buttonIds and keyCodes are
 * parallel arrays matched by index, and the bar's scroll offset can be saved to and restored from
 * default shared preferences.
 */
package com.garsadex.vpn.client.rdp.tablet;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.garsadex.vpn.client.rdp.session.RdpView;
import com.garsadex.vpn.client.service.utils.logger.Log;

public class KeyboardBarView implements View.OnClickListener {
    private static final String TAG = "z";

    /**
     * Index 0 is set while the panel slides in, index 1 while it slides out or is collapsed.
     */
    private int[] toggleImages = new int[] {
            2131099814,
            2131099813
    };

    /**
     * Must stay the same length and order as keyCodes, since onKeyButtonClick uses the index found
     * here to pick the codes to send; the last three ids are also the meta, ctrl and alt select
     * buttons handled in onSelectButtonClick.
     */
    private int[] buttonIds = new int[] {
            2131165188, 2131165186, 2131165187, 2131165189,
            2131165263, 2131165201, 2131165231, 2131165195,
            2131165226, 2131165200, 2131165245, 2131165244,
            2131165267, 2131165198, 2131165236, 2131165254,
            2131165206, 2131165207, 2131165208, 2131165209,
            2131165210, 2131165211, 2131165212, 2131165213,
            2131165214, 2131165203, 2131165204, 2131165205,
            2131165268, 2131165185, 2131165184
    };

    // scan codes sent for each button; 0x80 marks an extended key
    private int[][] keyCodes = {
            {29, 45},
            {29, 46},
            {29, 47},
            {29, 44},
            {15},
            {1},
            {210},
            {211},
            {199},
            {207},
            {201},
            {209},
            {200},
            {208},
            {203},
            {205},
            {59},
            {60},
            {61},
            {62},
            {63},
            {64},
            {65},
            {66},
            {67},
            {68},
            {87},
            {88},
            {219},
            {29},
            {56},
    };

    private Context context = null;
    private RdpView session = null;
    private RelativeLayout rootView;
    private ImageButton toggleButton;
    private View[] buttonViews;
    private MHorizontalScrollView scrollView;
    private KeyboardInputPanel keyboardPanel;
    /**
     * Set by the first restoreScrollPosition call so later calls leave the current scroll where it
     * is.
     */
    private boolean scrollRestored = false;

    public KeyboardBarView(Context context, RdpView session) {
        this.context = context;
        this.session = session;
        this.buttonViews = null;
        this.toggleButton = null;
        this.rootView = null;
        this.scrollView = null;
        this.keyboardPanel = null;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = (RelativeLayout)inflater.inflate(2131296307, null);

        // scroll view
        scrollView = (MHorizontalScrollView)rootView.findViewById(2131165377);

        // toggle button
        toggleButton = (ImageButton)rootView.findViewById(2131165218);
        toggleButton.setOnClickListener(this);

        // keyboard panel
        keyboardPanel = new KeyboardInputPanel(context, session, rootView);

        // key buttons
        buttonViews = new View[buttonIds.length];
        // Each id must exist in the inflated layout, because findViewById returns null for an
        // unknown id and the setOnClickListener call would then throw.
        for( int i=0; i<buttonIds.length; i++){
            buttonViews[i] = rootView.findViewById(buttonIds[i]);
            buttonViews[i].setOnClickListener(this);
        }
    }

    /**
     * Decides by the panel's current shown state, so icon and slide direction change together:
     * shown gives icon 1 and slideOut, hidden gives icon 0 and slideIn.
     */
    private void toggleKeyboardPanel(View v){
        if(keyboardPanel.isPanelShown()){
            toggleButton.setImageResource(toggleImages[1]);
            keyboardPanel.slideOut();
        } else {
            toggleButton.setImageResource(toggleImages[0]);
            keyboardPanel.slideIn();
        }
    }

    /**
     * Linear search; -1 means the id is not one of the key views.
     */
    private int indexOfButton(int id){
        for(int i=0; i<buttonIds.length; i++){
            if(id == buttonIds[i]){
                return i;
            }
        }
        return -1;
    }

    /**
     * A tap on a latched button releases it; a tap on an unlatched one first releases the
     * conflicting modifiers, then latches it with its scan code. Ctrl and alt each release meta,
     * and meta releases ctrl and alt, so these taps cannot leave meta latched together with ctrl
     * or alt.
     */
    private void onSelectButtonClick(View v){
        int buttonId = ((KtSelectButton)v).getId();
        KtSelectButton button = (KtSelectButton)v;

        switch(buttonId){
            case 2131165185:
                if(button.isOn()){
                    releaseCtrlKey();
                } else {
                    releaseMetaKey();
                    button.select(session, 29);
                }
                break;

            case 2131165184:
                if(button.isOn()){
                    releaseAltKey();
                } else {
                    releaseMetaKey();
                    button.select(session, 56);
                }
                break;

            case 2131165268:
                if(button.isOn()){
                    releaseMetaKey();
                } else {
                    releaseAltKey();
                    releaseCtrlKey();
                    button.select(session, 219);
                }
                break;

            default:
                Log.error(TAG, "unknow select button");
                break;
        }
    }

    /**
     * Sends all codes for the key as downs in array order, then ups in reverse, so the entry {29,
     * 45} goes out as down 29, down 45, up 45, up 29.
     */
    private void onKeyButtonClick(View v){
        int p = indexOfButton(v.getId());
        if(p==-1){
            Log.error(TAG, "unknow view id:"+v.getId());
            return ;
        }

        // check if ctrl+alt+delete is pressed
        if(buttonIds[p]  == 2131165195){
            boolean isCtrlDown = ((RdpViewActivity)context).getBottomBar().isCtrlDown();
            boolean isAltDown = ((RdpViewActivity)context).getBottomBar().isAltDown();
            // Any cursor mode other than 0 is treated as touch-as-mouse.
            boolean isTouchAsMouse = ((RdpViewActivity)context).getSession().getConnection().getCursorMode() != 0;

            // In that mode, with ctrl and alt both latched, this key sends nothing of its own and
            // only releases the modifiers.
            if(isTouchAsMouse){
                if(isCtrlDown && isAltDown){
                    releaseModifiers();
                    return ;
                }
            }
        }

        // send key down events
        for(int i=0; i<keyCodes[p].length; i++){
            int scanCode = keyCodes[p][i];
            // For an extended code the 0x80 bit is cleared and flag 256 is used: 219 (0xDB) goes
            // out as scan code 91 (0x5B) with flag 256.
            if((scanCode & 0x80) != 0){
                scanCode &= ~0x80;
                session.sendInputEvent(4, 256, scanCode);
            } else {
                session.sendInputEvent(4, 0, scanCode);
            }
        }

        // then send key up events in reverse order
        for(int i=keyCodes[p].length-1; i>=0; i--){
            int scanCode = keyCodes[p][i];
            if((scanCode & 0x80) != 0){
                scanCode &= ~0x80;
                // 49408 is the plain key-up flag 49152 plus the extended flag 256.
                session.sendInputEvent(4, 49408, scanCode);
            } else {
                session.sendInputEvent(4, 49152, scanCode);
            }
        }

        // Every other key clears the latched modifiers after sending, so a latched modifier lasts
        // for one key press; this one id leaves them latched.
        if(buttonIds[p] != 2131165263){
            releaseModifiers();
        }
    }

    /**
     * Each release method finds its select button in rootView and deselects it with the same code
     * used to latch it: 219 for meta, 29 for ctrl, 56 for alt.
     */
    private void releaseMetaKey() {
        KtSelectButton meta = (KtSelectButton)rootView.findViewById(2131165268);
        meta.deselect(session, 219);
    }

    private void releaseCtrlKey() {
        KtSelectButton ctrl = (KtSelectButton)rootView.findViewById(2131165185);
        ctrl.deselect(session, 29);
    }

    private void releaseAltKey(){
        KtSelectButton alt = (KtSelectButton)rootView.findViewById(2131165184);
        alt.deselect(session, 56);
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Any value other than VISIBLE also collapses the keyboard panel before the bar's own
     * visibility changes.
     */
    public void setBarVisibility(int visibility) {
        if(visibility != View.VISIBLE){
            collapseBar();
        }

        rootView.setVisibility(visibility);
    }

    /**
     * Passes the session on so the bar and the panel send to the same target.
     */
    public void setSession(RdpView session){
        this.session = session;
        keyboardPanel.setSession(session);
    }

    /**
     * Stores the scrollX and scrollY fields of the scroll view; commit writes synchronously.
     */
    public void saveScrollPosition() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("kb_scroll_position_x", scrollView.scrollX);
        editor.putInt("kb_scroll_position_y", scrollView.scrollY);
        editor.commit();
    }

    /**
     * Works only once per instance; with nothing saved it scrolls to 0,0.
     */
    public void restoreScrollPosition() {
        if(scrollRestored){
            return ;
        }

        scrollRestored = true;

        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(context);
        int x = prefs.getInt("kb_scroll_position_x", 0);
        int y = prefs.getInt("kb_scroll_position_y", 0);

        scrollView.scrollX = x;
        scrollView.scrollY = y;

        scrollView.scrollTo(x, y);
    }

    public void releaseModifiers() {
        releaseMetaKey();
        releaseAltKey();
        releaseCtrlKey();
    }

    /**
     * Hides the panel directly, with no slide animation and without handing input focus back as
     * slideOut does.
     */
    public void collapseBar() {
        toggleButton.setImageResource(toggleImages[1]);
        keyboardPanel.setPanelVisibility(View.INVISIBLE);
    }

    public boolean isBarShown() {
        return rootView.isShown();
    }

    /**
     * The three isXDown checks read the latched state of the select buttons, found by id in
     * rootView.
     */
    public boolean isMetaKeyDown() {
        return ((KtSelectButton)rootView.findViewById(2131165268)).isOn();
    }

    public boolean isCtrlDown() {
        return ((KtSelectButton)rootView.findViewById(2131165185)).isOn();
    }

    public boolean isAltDown(){
        return ((KtSelectButton)rootView.findViewById(2131165184)).isOn();
    }

    @Override
    public void onClick(View v) {
        // The toggle is matched first, then any KtSelectButton by type; everything else is handled
        // as a key button looked up in buttonIds.
        if(v.equals(toggleButton)){
            toggleKeyboardPanel(v);
        }
        else if(v instanceof KtSelectButton){
            onSelectButtonClick(v);
        }
        else {
            onKeyButtonClick(v);
        }
    }
}
