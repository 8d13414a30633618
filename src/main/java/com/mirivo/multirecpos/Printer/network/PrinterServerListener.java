/*
 * Callback through which a printer server hands over a connected Socket.
 */
package com.mirivo.multirecpos.Printer.network;

import java.net.Socket;

/**
*PrinterServer事件监听器
*/
public interface PrinterServerListener
{
    void onConnect(Socket socket);
}
