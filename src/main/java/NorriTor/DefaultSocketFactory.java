/*
 * Implements NetProvider by calling the standard java.net and java.io classes directly: socket and
 * datagram buffer sizes, datagram and multicast socket creation, multicast TTL, packet data,
 * temporary and random-access files, URL encoding, literal substring replacement and file-system
 * roots. The class has no fields, so its methods can be called in any order.
 */
package NorriTor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLEncoder;

class DefaultSocketFactory implements NetProvider {
  
  public boolean isMulticast(DatagramSocket socket){
    return false;
  }
  
  public void setSocketReceiveBufferSize(Socket socket, int size) throws SocketException{
	// Sizes of 2048 bytes or less are ignored and the socket keeps its current buffer; the other
	// three buffer setters use the same threshold.
	if(size > 2048)
      socket.setReceiveBufferSize(size);
  }
  
  public int getSocketReceiveBufferSize(Socket socket) throws SocketException{
    return socket.getReceiveBufferSize();
  }

  public void setSocketSendBufferSize(Socket socket, int size) throws SocketException{
	if(size > 2048)
      socket.setSendBufferSize(size);
  }
  
  public int getSocketSendBufferSize(Socket socket) throws SocketException{
    return socket.getSendBufferSize();
  }
  
  public DatagramSocket createDatagramSocket(InetAddress localIPAddress, int port, boolean reuseAddress)throws IOException{
    return new DatagramSocket(port, localIPAddress);      
  }
  
  public void connectSocket(DatagramSocket socket, InetAddress remoteIPAddress, int remotePort)throws IllegalArgumentException,SecurityException{
	// Once connected, the datagram socket sends to and receives from only this address and port.
	socket.connect(remoteIPAddress, remotePort);  
  }
  
  public void setDatagramReceiveBufferSize(DatagramSocket socket, int size) throws SocketException{
	if(size > 2048)
      socket.setReceiveBufferSize(size);
  }
  
  public int getDatagramReceiveBufferSize(DatagramSocket socket) throws SocketException{
    return socket.getReceiveBufferSize();
  }

  public void setDatagramSendBufferSize(DatagramSocket socket, int size) throws SocketException{
    if(size > 2048)
      socket.setSendBufferSize(size);
  }
  
  public int getDatagramSendBufferSize(DatagramSocket socket) throws SocketException{
    return socket.getSendBufferSize();
  }
  
  public MulticastSocket createMulticastSocket(InetAddress ipAddress, int port, boolean reuseAddress)throws IOException{
    // This constructor binds to the given port on the wildcard address.
    return new MulticastSocket(port);          
  }
  
  public void setTimeToLive(MulticastSocket socket, int ttl) throws IOException{
	socket.setTimeToLive(ttl);  
  }
  
  public int getTimeToLive(MulticastSocket socket)throws IOException{
    return socket.getTimeToLive();  
  }
 
  public void setPacketData(DatagramPacket packet, byte[] data, int offset, int length){
	packet.setData(data, offset, length);  
  } 
  
  public File createTempFile()throws ComponentException{
	return createTempFile(null); 
  } 
  
  public File createTempFile(String tempDir)throws ComponentException {
    try{
      File dir = null;
      // A null, empty or nonexistent directory leaves dir null, and File.createTempFile then uses
      // the system temporary directory.
      if(tempDir != null && tempDir.length() > 0){
        dir = new File(tempDir);
        if(!dir.exists())
          dir = null;
      }
      // With a null suffix the generated file name ends in .tmp.
      return File.createTempFile("ipw", null, dir);
    }catch (IOException ex){
      String text = "Error creating temporary file: " + ComponentException.messageOf(ex);
      // Any IOException becomes ComponentException 285 carrying the cause's message.
      throw new ComponentException(285, text);
    }
  }  

  public String urlEncode(String data)throws IOException{
    return URLEncoder.encode(data);  
  }
  
  /**
   * Replaces literal, non-overlapping matches from left to right, resuming the search just past
   * each match; e.g. source aaa, pattern aa, replace b gives ba.
   */
  public String replaceAll(String source, String pattern, String replace){
    int len = pattern.length();
    StringBuffer sb = new StringBuffer();
    int found = -1;
    int start = 0;
    while((found = source.indexOf(pattern, start)) != -1){
      sb.append(source.substring(start, found)).append(replace);
      start = found + len;
    }
    sb.append(source.substring(start));
    return sb.toString();
  }

  public File[] listRoots(){
    return File.listRoots();
  }
  
  /**
   * Opens or creates the file for reading and writing and sets its length to exactly fsize,
   * extending or truncating it; the file pointer ends at fsize.
   */
  public RandomAccessFile createRandomAccessFile(String fname, long fsize)throws IOException{
    RandomAccessFile rfile = new RandomAccessFile(fname, "rw");
    rfile.seek(fsize);
    rfile.setLength(fsize);
    return rfile;
  }  
}
