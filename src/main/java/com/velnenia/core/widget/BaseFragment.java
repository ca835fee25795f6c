package com.velnenia.core.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velnenia.core.BaseCommunicator;
import com.velnenia.core.ConnectionState;
import com.velnenia.proxy.CheckInternetConnection;
import com.velnenia.proxy.R;
import com.velnenia.proxy.model.Server;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import vpnengine.VpnEngine;

/**
 * Drives the VPN engine for the home screen: asks for the VPN permission, starts the engine with
 * the selected server's profile and credentials, stops it, and turns the engine's
 * "connectionState" broadcasts into setStateString and updateConnectionStatus calls.
 */
public abstract class BaseFragment extends Fragment {

    /** Request code of the VPN permission prompt; ProxyFragment uses 266 for the server list. */
    private static final int REQUEST_CODE_VPN_PERMISSION = 1;

    protected BaseCommunicator communicator;
    protected Server server;
    protected boolean vpnStart = false;
    private CheckInternetConnection connection;

    protected final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra(VpnEngine.EXTRA_STATE);
            ConnectionState connectionState = ConnectionState.valueOf(state);
            if (connectionState == ConnectionState.DISCONNECTED) {
                vpnStart = false;
            }
            setStateString(state, connectionState);
            updateConnectionStatus(intent.getStringExtra(VpnEngine.EXTRA_DURATION),
                    intent.getStringExtra(VpnEngine.EXTRA_BYTE_IN),
                    intent.getStringExtra(VpnEngine.EXTRA_BYTE_OUT));
        }
    };

    public abstract void setStateString(String state, ConnectionState connectionState);

    public abstract void updateConnectionStatus(String duration, String byteIn, String byteOut);

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof BaseCommunicator) {
            communicator = (BaseCommunicator) context;
        }
    }

    /** The receiver that the subclass registers lives as long as this fragment. */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    public void setConnection(CheckInternetConnection connection) {
        this.connection = connection;
    }

    public void setServer(Server server) {
        this.server = server;
    }

    public void showToast(String message) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
    }

    /** Takes up a connection that the engine still holds, e.g. after the screen was recreated. */
    protected void isServiceRunning() {
        vpnStart = VpnEngine.isRunning();
    }

    /** Asks for the VPN permission when it is not held yet; the answer reaches onActivityResult. */
    protected void prepareVpn() {
        if (vpnStart) return;
        if (connection != null && !connection.netCheck(requireContext())) {
            showToast(getString(R.string.check_internet_connection));
            return;
        }
        Intent intent = VpnService.prepare(requireContext());
        if (intent != null) {
            startActivityForResult(intent, REQUEST_CODE_VPN_PERMISSION);
        } else {
            onActivityResult(REQUEST_CODE_VPN_PERMISSION, Activity.RESULT_OK, null);
        }
    }

    /** Starts the engine with the selected server's profile file and credentials. */
    protected void startVpn() {
        try (InputStream input = new FileInputStream(server.getOvpn())) {
            ByteArrayOutputStream profile = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1; ) {
                profile.write(buffer, 0, read);
            }
            VpnEngine.start(requireContext(), profile.toString("UTF-8"),
                    server.getUserName(), server.getPassword());
            vpnStart = true;
        } catch (IOException | IllegalArgumentException e) {
            showToast(e.getMessage());
        }
    }

    public boolean stopVpn() {
        VpnEngine.stop(requireContext());
        vpnStart = false;
        return true;
    }
}
