/*
 * Runs as a standalone process that listens on a local socket, reads one line of comma-separated
 * key:value commands per connection, and binds an app widget id to a component through the
 * platform's hidden app widget service, reached by reflection. In main's loop, receiveData accepts
 * one client and returns its line, resolveCommandStr parses it and calls bindAppWidgetId or
 * doCloseServer, and sendData opens a new connection to a second local address to deliver the
 * reply. The accept flag, shared by the loop and doCloseServer, ends the loop once a close command
 * has been answered.
 */
package com.welrovan.air.airwidgetserver;

import android.content.ComponentName;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;

public class AirWidgetServer {
    /**
     * Clients send this only to check that the server is running, and main sends no reply to it.
     */
    static final String CHECKSERVER  = "CheckServer";
    private static final String TAG = "Air_WidgetServer";
    /**
     * Request keys, each written as key:value; BINDWIDGET and CLOSESERVER also label the pairs in
     * the reply.
     */
    final String WIDGETID = "WidgetID";
    final String COMPONENTNAME = "ComponentName";
    final String CLOSESERVER = "CloseServer";
    final String BINDWIDGET = "BindWidget";
    IBinder iBind;
    /**
     * Proxy returned by IAppWidgetService$Stub.asInterface; it stays null if the reflection in
     * createService fails.
     */
    Object mAppWidgetService;
    Class mServiceManager;
    Class IAppWidgetService;
    LocalServerSocket serverSocket = null;
    /**
     * Cleared only by doCloseServer; main checks it after each request has been handled.
     */
    boolean accept = true;

    public AirWidgetServer() {
        createService();
    }

    public static void main(String args[]) {
        AirWidgetServer server = new AirWidgetServer();
        // A null socket means createService could not open the address, so the loop is skipped
        // entirely.
        if(server.serverSocket != null){
            server.accept = true;
            while (server.accept) {
                String data = server.receiveData();
                // Null arrives when accept or readLine failed or the client closed without sending
                // a line; such requests also get no reply.
                if(data == null || data.equals(CHECKSERVER)){
                    //检查服务时候是否存在,客户端只是为了检查服务端是否在运行所以不做任何操作
                }else {
                    String result = server.resolveCommandStr(data);
                    // The reply goes over a new outbound connection because receiveData has
                    // already closed the accepted socket, so the client must be listening on
                    // AIR_CLIENT_ADDRESS.
                    server.sendData(new LocalSocket(), result);
                }
            }
        }
        if(server.serverSocket != null){
            try {
                server.serverSocket.close();
            }catch (IOException e){
                e.printStackTrace();
            }
        }
    }
    private void createService(){
        try{
            // getService is static, so the receiver passed to invoke is ignored.
            mServiceManager= Class.forName("android.os.ServiceManager");
            Method getServiceMethod=mServiceManager.getMethod("getService",String.class);
            IBinder iBind=(IBinder)getServiceMethod.invoke(mServiceManager,"appwidget");
            IAppWidgetService=Class.forName("com.android.internal.appwidget.IAppWidgetService$Stub");
            Method asInterfaceMethod=IAppWidgetService.getMethod("asInterface",IBinder.class);
            mAppWidgetService=asInterfaceMethod.invoke(IAppWidgetService,iBind);
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            // The two try blocks are independent, so the socket can still open when the service
            // lookup failed.
            serverSocket = new LocalServerSocket("AIR_SERVER_ADDRESS");
            Log.d(TAG, "server  :starting...");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean bindAppWidgetId(int widgetId, String component_name){
        boolean bRet = false;
        // Expects the "package/class" form, for example "com.a/.W".
        ComponentName componentName = ComponentName.unflattenFromString(component_name);
        try{
            Method bindAppWidgetIdMethod = IAppWidgetService.getMethod("bindAppWidgetId", int.class, ComponentName.class);
            bindAppWidgetIdMethod.invoke(mAppWidgetService,widgetId,componentName);
            bRet = true;
        } catch (Exception e){
            e.printStackTrace();
        }
        return bRet;
    }

    private boolean doCloseServer(){
        accept = false;
        return true;
    }
    private String resolveCommandStr(String strs){
        if(strs != null){
            String wID = "";
            String componentNameStr = "";
            String closeServeStr = "";
            StringBuffer sendData = new StringBuffer();
            // Example: "WidgetID:5,ComponentName:com.a/.W" yields wID "5" and componentNameStr
            // "com.a/.W". Unknown keys are ignored, a repeated key keeps its last value, and text
            // after a second colon is dropped.
            String[] commands = strs.split(",");
            for(int i = 0; i < commands.length; ++i){
                String[] cs = commands[i].split(":");
                if(cs.length >= 2){
                    String command = cs[0];
                    String content = cs[1];
                    if(command.equals(WIDGETID)){
                        wID = content;
                    }else if(command.equals(COMPONENTNAME)){
                        componentNameStr = content;
                    }else if(command.equals(CLOSESERVER)){
                        closeServeStr = content;
                    }
                }
            }
            if(!(wID.equals("") || componentNameStr.equals(""))){
                int widgetID = Integer.valueOf(wID);
                boolean bind = bindAppWidgetId(widgetID, componentNameStr);
                if(sendData.length() > 0){
                    sendData.append(",");
                }
                if(bind) {
                    sendData.append(BINDWIDGET+":true");
                }else{
                    sendData.append(BINDWIDGET+":false");
                }
            }
            // Close is handled after binding, so a request carrying all three keys gets
            // "BindWidget:true,CloseServer:true".
            if(closeServeStr.equals("true")){
                doCloseServer();
                if(sendData.length() > 0){
                    sendData.append(",");
                }
                sendData.append(CLOSESERVER+":true");
            }
            // Empty when no recognized command was present; main still sends it.
            return sendData.toString();
        }
        return null;
    }
    private String receiveData() {
        LocalSocket socketReceive = null;
        String data = null;
        try {
            // Blocks until a client connects; only one line is read per connection.
            socketReceive = serverSocket.accept();
            BufferedReader in = new BufferedReader(new InputStreamReader(socketReceive.getInputStream()));
            data = in.readLine();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(socketReceive != null){
                try {
                    socketReceive.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
        Log.d(TAG, "server  receive:" + data);
        return data;
    }

    private boolean sendData(LocalSocket socketSend, String datas){
        boolean bSendData = false;
        try {
            // A LocalSocketAddress built from a name alone uses the abstract namespace, matching
            // the server socket.
            socketSend.connect(new LocalSocketAddress("AIR_CLIENT_ADDRESS"));
            OutputStreamWriter out = new OutputStreamWriter(socketSend.getOutputStream());
            out.write(datas);
            out.flush();
            out.close();
            Log.d(TAG, "server  send:" +datas);
            bSendData = true;
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if(socketSend != null){
                try {
                    socketSend.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
        // True only when the connect, write and flush all succeeded.
        return bSendData;
    }
}
