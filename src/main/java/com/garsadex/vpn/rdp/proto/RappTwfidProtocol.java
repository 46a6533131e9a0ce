/*
 * Runs the twfid variant of the exchange, which uses a derived session key in place of a fixed XOR
 * key. exchangeHandshake sends a hello that carries the 16-byte twfid and random bytes. It reads
 * the server hello, sends a key exchange with fresh random bytes, and stores sessionKey as the hex
 * text of a KeyDigest over the mixed randoms and the 16-byte VPN random. writeRequest hands that
 * key to encryptInto, so sendSessionInit and handshake need exchangeHandshake to have run first on
 * the same instance. handshake reads a reply of any length, extracts its text payload and parses
 * it as XML into the Bundle.
 */
package com.garsadex.vpn.rdp.proto;

import android.os.Bundle;
import android.os.Handler;

import com.garsadex.vpn.client.rdp.RdpSessionConfig;
import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.xml.XmlParser;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.rdp.rapp.RappConstants;
import com.garsadex.vpn.rdp.util.crypto.HexCodec;
import com.garsadex.vpn.rdp.util.crypto.KeyDigest;
import com.garsadex.vpn.rdp.util.crypto.KeyDigestException;

import java.io.IOException;
import java.util.Map;

public class RappTwfidProtocol
  extends RdpProtocol
{
  private static final String TAG5 = "q";
  /**
   * Null until exchangeHandshake completes, then used by every later writeRequest call on this
   * instance.
   */
  private byte[] sessionKey = null;
  
  private void parseResourceInfo(Bundle paramBundle, String paramString)
  {
    Object localObject = XmlParser.parse2(paramString);
    // If the text does not parse to a Map, nothing is written, and the caller's error check sees
    // whatever the Bundle already held, or 0.
    if ((localObject == null) || (!(localObject instanceof Map))) {
      return;
    }
    Map localMap = (Map)localObject;
    // Each value is looked up by its dotted path under ResourceInfo; numeric values go through
    // parseIntSafe and text values are stored as found.
    paramBundle.putInt("rcid", parseIntSafe((String)getNestedValue(localMap, "ResourceInfo.ResId")));
    paramBundle.putInt("state", parseIntSafe((String)getNestedValue(localMap, "ResourceInfo.State")));
    paramBundle.putInt("error", parseIntSafe((String)getNestedValue(localMap, "ResourceInfo.ErrorCode")));
    paramBundle.putString("ip", (String)getNestedValue(localMap, "ResourceInfo.HostIp"));
    paramBundle.putInt("loginMode", parseIntSafe((String)getNestedValue(localMap, "ResourceInfo.LoginMode")));
    String str1 = (String)getNestedValue(localMap, "ResourceInfo.User");
    String str2 = (String)getNestedValue(localMap, "ResourceInfo.Domain");
    // A non-empty Domain becomes a backslash prefix, so Domain D and User U give D\U; otherwise
    // the user name is stored alone.
    if ((str2 != null) && (!str2.equals(""))) {
      str1 = str2 + "\\" + str1;
    }
    paramBundle.putString("username", str1);
    String str3 = (String)getNestedValue(localMap, "ResourceInfo.SpiceIp");
    String str4 = (String)getNestedValue(localMap, "ResourceInfo.Pwd");
    SystemConfiguration localSystemConfiguration = SystemConfiguration.getInstance();
    // This branch needs a non-empty SpiceIp and is skipped only when the device type is 3 and the
    // version code is 16 or higher. In it the port is fixed at 3389, pretend_rc is set, and an
    // empty or missing password becomes "1".
    if ((str3 != null) && (!str3.equals("")) && ((localSystemConfiguration.getDeviceType() != 3) || (localSystemConfiguration.getVersionCode() < 16)))
    {
      paramBundle.putInt("port", 3389);
      paramBundle.putBoolean("pretend_rc", true);
      if ((str4 == null) || (str4.equals(""))) {
        str4 = "1";
      }
    }
    else
    {
      // Otherwise the port comes from ResourceInfo.Port and the password is kept as received.
      paramBundle.putInt("port", parseIntSafe((String)getNestedValue(localMap, "ResourceInfo.Port")));
      paramBundle.putBoolean("pretend_rc", false);
    }
    paramBundle.putString("password", str4);
  }
  
  @Override
  protected void exchangeHandshake(RdpSocket paramRdpSocket, RdpSessionConfig paramRdpSessionConfig)
    throws RdpException, IOException
  {
    Log.info(TAG5, "begin handshake.");
    byte[] arrayOfByte1 = paramRdpSessionConfig.getCertificateBytes();
    byte[] arrayOfByte2 = paramRdpSessionConfig.getPrivateKeyBytes();
    // Both the twfid (certificate bytes) and the VPN random (private key bytes) must be exactly 16
    // bytes; any other input fails before a byte is sent.
    if ((arrayOfByte1 == null) || (arrayOfByte1.length != 16) || (arrayOfByte2 == null) || (arrayOfByte2.length != 16)) {
      throw new RdpException("vpnTwfid or vpnRandom is error. vpnTwfid is " + (arrayOfByte1 == null ? "null" : new String(arrayOfByte1)) + ", vpnRandom is " + (arrayOfByte2 == null ? "null" : new String(arrayOfByte2)));
    }
    // The hello is built on a copy, so TWFID_HELLO is left unchanged; the writes at offsets 44 and
    // 60 need the template to be at least 76 bytes long.
    byte[] arrayOfByte3 = new byte[RappConstants.TWFID_HELLO.length];
    System.arraycopy(RappConstants.TWFID_HELLO, 0, arrayOfByte3, 0, arrayOfByte3.length);
    System.arraycopy(arrayOfByte1, 0, arrayOfByte3, 44, arrayOfByte1.length);
    fillRandom(arrayOfByte3, 60, 16);
    paramRdpSocket.sendBytes(arrayOfByte3);
    RdpPacket localRdpPacket = paramRdpSocket.receive(RappConstants.SERVER_HELLO.length);
    byte[] arrayOfByte4 = new byte[16];
    // The 16 bytes at offset 90 of the fixed-length server hello serve as the server random.
    localRdpPacket.copyOut(arrayOfByte4, 0, 90, arrayOfByte4.length);
    byte[] arrayOfByte5 = new byte[32];
    fillRandom(arrayOfByte5, 0, arrayOfByte5.length);
    byte[] arrayOfByte6 = new byte[RappConstants.KEY_EXCHANGE.length];
    System.arraycopy(RappConstants.KEY_EXCHANGE, 0, arrayOfByte6, 0, arrayOfByte6.length);
    // The 32 random bytes are placed at offset 11 of a copy of KEY_EXCHANGE, but only their first
    // 16 enter the key material.
    System.arraycopy(arrayOfByte5, 0, arrayOfByte6, 11, arrayOfByte5.length);
    paramRdpSocket.sendBytes(arrayOfByte6);
    // key material: first 16 bytes are local random XOR server random, then the VPN random
    byte[] arrayOfByte7 = new byte[32];
    int i = 0;
    while (i < 16)
    {
      arrayOfByte7[i] = ((byte)(arrayOfByte5[i] ^ arrayOfByte4[i]));
      i += 1;
    }
    System.arraycopy(arrayOfByte2, 0, arrayOfByte7, 16, 16);
    KeyDigest localKeyDigest = new KeyDigest();
    try
    {
      localKeyDigest.update(arrayOfByte7, 0, arrayOfByte7.length);
    }
    catch (KeyDigestException localKeyDigestException)
    {
      // On a digest failure sessionKey keeps its previous value.
      throw new RdpException(localKeyDigestException.getMessage());
    }
    // The key is the hex text of the digest, taken as bytes, not the raw digest bytes.
    this.sessionKey = HexCodec.encode(localKeyDigest.digest()).getBytes();
    Log.info(TAG5, "end handshake.");
  }
  
  @Override
  protected void handshake(Bundle paramBundle, RdpSocket paramRdpSocket, RdpSessionConfig paramRdpSessionConfig, Handler paramHandler)
    throws RdpException, IOException
  {
    Log.info(TAG5, "recvRappConfReply.");
    RdpPacket localRdpPacket = paramRdpSocket.receive(5);
    int i = localRdpPacket.readUnsignedByte();
    int j = localRdpPacket.readUnsignedByte();
    int k = localRdpPacket.readUnsignedByte();
    if ((i != 23) || (j != 3) || (k != 1)) {
      throw new RdpException("unexpected SSL header!");
    }
    // Unlike the Rapp variants, the record length is not checked against a fixed size.
    int m = localRdpPacket.readShortBe();
    localRdpPacket = paramRdpSocket.receive(m);
    // padBuffer runs on the backing buffer at the record end both before and after writeRequest
    // transforms the record in place.
    padBuffer(localRdpPacket.getBuffer(), localRdpPacket.getEnd());
    writeRequest(localRdpPacket, 0, m);
    padBuffer(localRdpPacket.getBuffer(), localRdpPacket.getEnd());
    localRdpPacket.setPosition(16);
    // The payload is every byte after the first 24, so a 524-byte record yields 500 bytes. A
    // record shorter than 24 bytes gives a negative size, and the allocation throws
    // NegativeArraySizeException.
    byte[] arrayOfByte = new byte[m - 20 - 4];
    localRdpPacket.copyOut(arrayOfByte, 0, 24, arrayOfByte.length);
    // The bytes are turned into text with the platform default charset before XML parsing.
    parseResourceInfo(paramBundle, new String(arrayOfByte));
    i = paramBundle.getInt("error");
    // Here an error code of 1 means success. Any other code goes to sendError, which does nothing
    // in this class. serverid reads 0 unless the Bundle already held it, because parseResourceInfo
    // never stores it.
    if (i != 1) {
      sendError(paramRdpSocket, paramRdpSessionConfig, i, paramBundle.getInt("serverid"));
    }
  }
  
  @Override
  protected void sendError(RdpSocket paramRdpSocket, RdpSessionConfig paramRdpSessionConfig, int paramInt1, int paramInt2) {}
  
  @Override
  protected void sendSessionInit(RdpSocket paramRdpSocket, RdpSessionConfig paramRdpSessionConfig, int paramInt, boolean paramBoolean)
    throws RdpException, IOException
  {
    Log.info(TAG5, "sendRappConfQuery, rcId is " + paramInt);
    byte[] arrayOfByte = paramRdpSessionConfig.getCertificateBytes();
    if ((arrayOfByte == null) || (arrayOfByte.length != 16)) {
      throw new RdpException("twfid is error, twfid is " + (arrayOfByte == null ? "null" : new String(arrayOfByte)));
    }
    // 81 bytes = 5-byte outer header + 76. The body takes 56 of those: rcId 4, twfid 16, the value
    // 1 as 4 bytes, then 32 skipped bytes. That leaves 20 bytes for the header.
    RdpPacket localRdpPacket = new RdpPacket(81);
    writeSslHeader(localRdpPacket, 76);
    writeHeader(localRdpPacket, 61697, 0, 0, 56);
    localRdpPacket.writeIntBe(paramInt);
    localRdpPacket.copyIn(arrayOfByte, 0, localRdpPacket.getPosition(), 16);
    localRdpPacket.skip(16);
    localRdpPacket.writeIntBe(1);
    localRdpPacket.skip(32);
    localRdpPacket.markEnd();
    // The transform uses sessionKey and covers only the bytes after the 5-byte outer header.
    writeRequest(localRdpPacket, 5, localRdpPacket.getEnd() - 5);
    paramRdpSocket.send(localRdpPacket);
  }
  
  @Override
  protected void writeHeader(RdpPacket paramRdpPacket, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    // Uses the VDI header rather than the Rapp header that the other variants write.
    writeVdiHeader(paramRdpPacket, paramInt1, paramInt2, paramInt3, paramInt4);
  }
  
  @Override
  protected void writeRequest(RdpPacket paramRdpPacket, int paramInt1, int paramInt2)
  {
    encryptInto(paramRdpPacket, paramInt1, paramInt2, this.sessionKey);
  }
}
