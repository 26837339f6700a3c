package com.taltario.virobaby.host;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetAddress;

/**
 * Stand-in for the baby unit (another device), WAN side: signs in to the parent's own XMPP
 * account with resource vb1.baby and announces itself; re-announces itself to vb1.mama, with a
 * directed available presence, when that comes online or answers it as unavailable (the parent
 * does so while its own sign-in is not finished). The parent's port message (a JSON array of
 * {ip, video_rtp_port, video_rtcp_port, audio_rtp_port, audio_rtcp_port, command_port}, local
 * address first) is answered with one entry of the same form for its own BabyDataPlane (two, local
 * then public, both loopback here, after answerWithPublicAddress), which then runs toward the
 * first entry's ports. One link at a time; a new port message replaces it.
 */
public class BabyUnitWan {

    public static final String RESOURCE = "vb1.baby";
    private static final String MAMA_RESOURCE = "vb1.mama";
    private static final String LOOPBACK = "127.0.0.1";
    /** Pause before announcing again to a parent that answered "unavailable". */
    private static final long REANNOUNCE_MS = 500;

    private final XMPPConnection mConnection;
    private final String mAccount;
    private BabyDataPlane mDataPlane = null;
    private boolean mWithPublicAddress = false;

    /** Signs in as id/vb1.baby (id is user@domain) through host:port and announces itself. */
    public BabyUnitWan(String id, String password, String host, int port) throws XMPPException {
        mAccount = id;
        ConnectionConfiguration config = new ConnectionConfiguration(host, port, id.substring(id.indexOf('@') + 1));
        config.setSendPresence(false);
        config.setReconnectionAllowed(false);
        mConnection = new XMPPConnection(config);
        mConnection.connect();
        mConnection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                onPresence((Presence) packet);
            }
        }, new PacketTypeFilter(Presence.class));
        mConnection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                onMessage((Message) packet);
            }
        }, new PacketTypeFilter(Message.class));
        mConnection.login(id, password, RESOURCE);
        mConnection.sendPacket(new Presence(Presence.Type.available));
        Launcher.report("baby: signed in as " + mConnection.getUser());
    }

    /** From now on answers with its public address too, as a unit behind a NAT does. */
    public void answerWithPublicAddress() {
        mWithPublicAddress = true;
    }

    /** Signs out (the parent sees vb1.baby go unavailable), if still in, and ends the current link. */
    public void signOut() {
        synchronized (this) {
            if (mDataPlane != null) {
                mDataPlane.stop();
                mDataPlane = null;
            }
        }
        if (mConnection.isConnected()) {
            mConnection.disconnect();
            Launcher.report("baby: signed out");
        }
    }

    /** The parent's full address if the packet comes from vb1.mama of this account, else null. */
    private String fromMama(Packet packet) {
        String from = packet.getFrom();
        int slash = from == null ? -1 : from.indexOf('/');
        if (slash < 0 || !from.substring(0, slash).equalsIgnoreCase(mAccount)
                || !from.substring(slash + 1).contains(MAMA_RESOURCE)) {
            return null;
        }
        return from;
    }

    private void onPresence(Presence presence) {
        final String mama = fromMama(presence);
        if (mama == null) {
            return;
        }
        if (presence.isAvailable()) {
            announceTo(mama);
        } else {
            // Gone for real, the announcement is dropped by the server and nothing comes back.
            BabyDataPlane.startThread("announce", () -> {
                try {
                    Thread.sleep(REANNOUNCE_MS);
                    announceTo(mama);
                } catch (InterruptedException e) {
                    // stop quietly
                }
            });
        }
    }

    private void announceTo(String mama) {
        if (!mConnection.isAuthenticated()) {
            return;
        }
        Presence presence = new Presence(Presence.Type.available);
        presence.setStatus("online");
        presence.setTo(mama);
        mConnection.sendPacket(presence);
    }

    private void onMessage(Message message) {
        String mama = fromMama(message);
        if (mama == null || message.getBody() == null) {
            return;
        }
        try {
            JSONObject parent = new JSONArray(message.getBody()).getJSONObject(0);
            BabyDataPlane plane = new BabyDataPlane();
            JSONObject ours = new JSONObject();
            ours.put("ip", LOOPBACK);
            ours.put("video_rtp_port", plane.getVideoRtpPort());
            ours.put("video_rtcp_port", plane.getVideoRtpPort() + 1);
            ours.put("audio_rtp_port", plane.getAudioRtpPort());
            ours.put("audio_rtcp_port", plane.getAudioRtpPort() + 1);
            ours.put("command_port", plane.getCommandPort());
            synchronized (this) {
                if (mDataPlane != null) {
                    mDataPlane.stop();
                }
                mDataPlane = plane;
            }
            Message answer = new Message(mama, Message.Type.normal);
            JSONArray entries = new JSONArray().put(ours);
            if (mWithPublicAddress) {
                entries.put(ours);
            }
            answer.setBody(entries.toString());
            mConnection.sendPacket(answer);
            InetAddress parentIp = InetAddress.getByName(parent.getString("ip"));
            Launcher.report("baby: connected to " + parentIp.getHostAddress() + " over WAN (command port "
                    + parent.getInt("command_port") + ", audio " + parent.getInt("audio_rtp_port") + ", video "
                    + parent.getInt("video_rtp_port") + ")");
            plane.start(parentIp, parent.getInt("command_port"), parent.getInt("audio_rtp_port"),
                    parent.getInt("video_rtp_port"));
        } catch (Exception e) {
            Launcher.report("baby: bad port message " + message.getBody() + ": " + e);
        }
    }
}
