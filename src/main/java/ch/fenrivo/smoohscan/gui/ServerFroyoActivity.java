/*
 * Manual server screen: the user types a host and port, and the button marks one stored froyo
 * server for connecting. updateGUI reads the stored froyo servers, keeps the first, fills the
 * fields, and sets the button look and the spinner from that server's connected and connecting
 * flags. It runs on resume and, while the screen is resumed, on each ServerDBO change posted to
 * the UI thread, so flag changes from connectToServer or elsewhere appear once they are notified.
 */
package ch.fenrivo.smoohscan.gui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import ch.fenrivo.smoohscan.R;
import ch.fenrivo.smoohscan.gui.messageNotify.SMMessage;
import ch.fenrivo.smoohscan.gui.messageNotify.SMMessageType;
import ch.fenrivo.smoohscan.orm.DataChangeListener;
import ch.fenrivo.smoohscan.orm.SMManagedObject;
import ch.fenrivo.smoohscan.orm.SMManagedObjectFactory;
import ch.fenrivo.smoohscan.orm.SMNotificationCenter;
import ch.fenrivo.smoohscan.orm.ServerDBO;

import com.android.actionbarcompat.ActionBarActivity;

import java.util.List;

public class ServerFroyoActivity extends ActionBarActivity implements DataChangeListener{
    private Button connectButton;
    private EditText server_ip;
    private EditText server_port;
    private final String TAG = "froyoserver";
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_froyo);

        connectButton = (Button) findViewById(R.id.server_connect_button);
        server_ip = (EditText) findViewById(R.id.server_ip_id);
        server_port = (EditText) findViewById(R.id.server_port_id);
        progress = (ProgressBar) findViewById(R.id.server_connect_loading);

    }

    private void updateGUI() {
        List<ServerDBO> list = SMManagedObjectFactory.getInstance().findAllFroyoServers();
        ServerDBO server = null;

        // With an empty list, server stays null and the screen shows the not-connected look with
        // the fields untouched.
        if(list.size() > 0){
            server = list.get(0);
        }

        // keep only the first froyo server, delete the duplicates
        if(list.size() > 1){
            for (int i = 1; i < list.size(); i++) {
                list.get(i).delete();
            }
        }

        if(server != null){
            setUpTextField(server.getHostname(), server.getManual_port());
                if (server.getIsConnected()) {
                    setUpConnectedState();
                } else {
                    setUpNotConnectedState();
            }

            // The spinner replaces the button only while the server is connecting and not yet
            // connected; a connected server always shows the button.
            if(!server.getIsConnected() && server.getIsConnecting()){
                connectButton.setVisibility(View.INVISIBLE);
                progress.setVisibility(View.VISIBLE);
            }else{
                progress.setVisibility(View.GONE);
                connectButton.setVisibility(View.VISIBLE);
            }
        }else{
            // Without a server, the spinner's visibility is left as it was.
            setUpNotConnectedState();
        }
    }

    private void setUpNotConnectedState() {
        connectButton.setText(R.string.sorry_froyo_button_txt_notconnected);
        // The warning icon goes to the left of the text; the other three sides get no drawable.
        connectButton.setCompoundDrawablesWithIntrinsicBounds(SMManagedObjectFactory.getContext().getResources().getDrawable(R.drawable.warning_icon),
                null, null, null);
        connectButton.setBackgroundResource(R.drawable.button_orange);
    }

    private void setUpConnectedState() {
        connectButton.setText(R.string.sorry_froyo_button_txt_connected);
        connectButton.setCompoundDrawablesWithIntrinsicBounds(SMManagedObjectFactory.getContext().getResources().getDrawable(R.drawable.okay_icon),
                null, null, null);
        connectButton.setBackgroundResource(R.drawable.button_green);
    }

    private void setUpTextField(String hostname, int port) {
        server_ip.setText(hostname);
        server_port.setText(port+"");
    }

    @Override
    protected void onResume() {
        // Registered before the first updateGUI, so a change arriving right after the refresh
        // still triggers another one.
        SMNotificationCenter.getInstance().addListener(this);
        updateGUI();
        super.onResume();
    }

    @Override
    protected void onPause() {
        SMNotificationCenter.getInstance().removeListener(this);
        super.onPause();
    }

    public void connectToServer(View v) {
        int port;
        try {
            // Anything that is not a decimal int becomes 0 and so hits the error branch below,
            // such as empty text, "abc", or "99999999999", which overflows int; "8080" gives 8080.
            port = Integer.parseInt(server_port.getText().toString());
        } catch (NumberFormatException e) {
            Log.e(TAG, "error parsing int " + e.getLocalizedMessage());
            port = 0;
        }

        // Zero and negative ports only post an error message to the shared status and touch no
        // server.
        if(port <= 0){
            SMManagedObjectFactory.getInstance().getStatus().addMessage(new SMMessage(SMMessageType.ERROR,
                    getString(R.string.error_server_port_zero)));
        }else{
            ServerDBO server = SMManagedObjectFactory.getInstance().findFirstFroyoServerOrCreateNewServerWith(server_ip.getText().toString());

            // An unconnected server gets the typed port and an address resolved from its hostname
            // before it is flagged as connecting.
            if (!server.getIsConnected()) {
                server.setManual_port(port);
                server.loadInetAdressFromHostname();
                server.setIsConnecting(true);
            } else {
                // For a server that is already connected, the press only clears the connecting
                // flag.
                server.setIsConnecting(false);
            }
        }
    }

    @Override
    public void dataChanged(SMManagedObject object) {
        // Other object types are ignored; updateGUI changes views, so it is posted to the UI
        // thread.
        if(object instanceof ServerDBO){
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateGUI();
                }
            });
        }
    }
}
