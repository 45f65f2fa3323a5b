/*
 * Asks a load balancer over UDP where the device manager is. A 26-byte request carrying this
 * host's address and the socket's local port goes out, and a 26-byte reply is parsed into the
 * manager's IP and port. connect runs the send and then the blocking receive on the same socket,
 * so replies come back to the port named in the request. The socket lives until closeSocket, and
 * localIP stays static so log packets can prefix it.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class LoadBalHndl {

   DatagramSocket Sock = null;
   String Ip;
   public static String localIP;

   LoadBalHndl(String pIp, Integer pPort) throws Exception
   {
      if (Sock == null) {
           Sock = new DatagramSocket(pPort);
           Sock.setReuseAddress(true);
      }
      // Each receive blocks for at most 10 seconds, so recvRespLoc throws on silence and the
      // caller can retry.
      Sock.setSoTimeout(10000);
      Sock.setBroadcast(true);
      Ip = pIp;
   }

   /**
    * Layout: bytes 0-4 hold the tag, byte 5 is zero, bytes 6-9 hold the port big-endian, and bytes
    * 10-25 hold the local IP text padded with zeros. For example, port 5000 gives 0, 0, 19, 136.
    */
   byte [] composeMsg(byte [] pBuf) throws Exception
   {
      try
      {
         System.arraycopy("SOREQ".getBytes(), 0, pBuf, 0, 5);
         pBuf[5] = 0;
         int port = Sock.getLocalPort();
         pBuf[6] = (byte) (port >>> 24);
         pBuf[7] = (byte) (port >>> 16);
         pBuf[8] = (byte) (port >>> 8);
         pBuf[9] = (byte) (port);
         int i = 10;
         localIP = InetAddress.getLocalHost().getHostAddress();
         System.arraycopy(localIP.getBytes(), 0, pBuf, i, localIP.length());
         for (i += localIP.length(); i < 26; i++) {
             pBuf[i] = 0;
         }
         LogMgr.log(LogMgr.LogInfo, "Local IP: [" + localIP + "] Port: [" + port + "]");
         return pBuf;
      }
      catch (Exception e)
      {
          LogMgr.log(LogMgr.LogError, "[Exception] " + e.toString() );
          return pBuf;
      }
   }

   void sendReqLoc(Integer pPort) throws Exception
   {
      try
      {
         byte [] buf = new byte[26];
         buf = composeMsg(buf);
         DatagramPacket pkt = new DatagramPacket(buf, buf.length, InetAddress.getByName(Ip), pPort);
         Sock.send(pkt);
         LogMgr.log(LogMgr.LogInfo, "Sent request location: [" + Ip + "] Port: [" + pPort + "]");
      }
      catch (Exception e)
      {
         LogMgr.log(LogMgr.LogInfo, "[Exception] " + e.toString() );
      }
   }

   void recvRespLoc(StringBuffer pRemoteIp, StringBuffer pRemotePort) throws Exception
   {
      DatagramPacket pkt = new DatagramPacket(new byte[26], 26);
      Sock.receive(pkt);
      byte [] buf = pkt.getData();
      if (pkt.getLength() < 26)
      {
         throw new Exception("Received len is invalid");
      }
      byte [] bTyp = new byte[6];
      System.arraycopy(buf, 0, bTyp, 0, 5);
      bTyp[5] = 0;
      String type = new String(bTyp).trim();
      LogMgr.log(LogMgr.LogDebug, "Received Type: [" + type + "]");
      // Masking with 0xFF stops sign extension, so a byte of 136 stays 136 instead of becoming
      // -120.
      int port = ((buf[6] & 0xFF) << 24) + ((buf[7] & 0xFF) << 16) +
                ((buf[8] & 0xFF) << 8) + (buf[9] & 0xFF);
      LogMgr.log(LogMgr.LogDebug, "Received DM Port: [" + port + "]");
      pRemotePort.append(port);
      byte [] bIp = new byte[16];
      System.arraycopy(buf, 10, bIp, 0, 16);
      // Forces a zero into the last slot, so at most 15 address characters are kept; trim then
      // removes the zero padding.
      bIp[15] = 0;
      String ip = new String(bIp).trim();
      LogMgr.log(LogMgr.LogDebug, "Received DM IP: [" + ip + "]");

      pRemoteIp.append(new String(bIp));
   }

   void connect(Integer pPort, StringBuffer pRemoteIp, StringBuffer pRemotePort) throws Exception
   {
      sendReqLoc(pPort);
      recvRespLoc( pRemoteIp, pRemotePort);
   }
   public void closeSocket()
   {
      if (Sock != null)
      {
         Sock.close();
      }
      Sock = null;
   }
   
   public void finalize() throws Throwable
   {
     try
     {
        if (Sock != null)
        {
           Sock.close();
        }
     }
     catch (Exception e) {// Do nothing
     } finally {
      super.finalize();
     }
   }
}
