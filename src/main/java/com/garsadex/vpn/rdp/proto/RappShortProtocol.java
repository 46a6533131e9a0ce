package com.garsadex.vpn.rdp.proto;

import android.os.Bundle;
import android.os.Handler;

import com.garsadex.vpn.client.rdp.RdpSessionConfig;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.rdp.rapp.RappConstants;
import com.garsadex.vpn.rdp.util.Util;

import java.io.IOException;
import java.util.ArrayList;

public class RappShortProtocol
  extends RdpProtocol
{
  private static final String TAG4 = "p";
  
  @Override
  protected void exchangeHandshake(RdpSocket paramRdpSocket, RdpSessionConfig paramRdpSessionConfig)
    throws RdpException, IOException
  {
    Log.debug(TAG4, "begin handshake.");
    paramRdpSocket.sendBytes(RappConstants.CLIENT_HELLO);
    int i = 0;
    // read and discard three records: 5-byte header, length at offset 3
    while (i < 3)
    {
      RdpPacket localRdpPacket = paramRdpSocket.receive(5);
      localRdpPacket.skip(3);
      paramRdpSocket.receive(localRdpPacket.readShortBe());
      i += 1;
    }
    // Sent only after all three records are consumed, so the next receive starts at a record
    // boundary.
    paramRdpSocket.sendBytes(RappConstants.CLIENT_FINISHED);
    Log.debug(TAG4, "end handshake.");
  }
  
  @Override
  protected void handshake(Bundle paramBundle, RdpSocket paramRdpSocket, RdpSessionConfig paramRdpSessionConfig, Handler paramHandler)
    throws RdpException, IOException
  {
    Log.debug(TAG4, "recvRappConfReply.");
    RdpPacket localRdpPacket = paramRdpSocket.receive(5);
    int i = localRdpPacket.readUnsignedByte();
    int j = localRdpPacket.readUnsignedByte();
    int k = localRdpPacket.readUnsignedByte();
    // The first three header bytes must be exactly 23, 3 and 1, and the next two give the record
    // length.
    if ((i != 23) || (j != 3) || (k != 1)) {
      throw new RdpException("unexpected SSL header!");
    }
    i = localRdpPacket.readShortBe();
    // 482 bytes = 22 bytes of fixed fields (rcid 4, version 1, reserved 1, error 2, svpnid 4,
    // serverid 4, ip 4, port 2) plus 363 for the username and 97 for the password.
    if (i != RappConstants.HEADER_LENGTH + 482) {
      throw new RdpException("Rapp packet data length is not match!");
    }
    localRdpPacket = paramRdpSocket.receive(i);
    // The record is transformed in place before parsing; the last 4 header bytes then hold the
    // message length, checked again against 482.
    writeRequest(localRdpPacket, 0, i);
    localRdpPacket.setPosition(RappConstants.HEADER_LENGTH - 4);
    i = localRdpPacket.readIntBe();
    if (i != 482) {
      throw new RdpException("Rapp message data length is not match!");
    }
    paramBundle.putInt("rcid", localRdpPacket.readIntBe());
    paramBundle.putByte("version", (byte)localRdpPacket.readUnsignedByte());
    paramBundle.putByte("reserved", (byte)localRdpPacket.readUnsignedByte());
    paramBundle.putInt("error", localRdpPacket.readShortBe());
    paramBundle.putInt("svpnid", localRdpPacket.readIntBe());
    paramBundle.putInt("serverid", localRdpPacket.readIntBe());
    paramBundle.putString("ip", Util.integerToIp(localRdpPacket.readIntBe()));
    paramBundle.putInt("port", localRdpPacket.readShortBe());
    byte[] arrayOfByte = new byte[363];
    // The copy starts at the current position and skip advances past it, so the password field
    // begins right after the username.
    localRdpPacket.copyOut(arrayOfByte, 0, localRdpPacket.getPosition(), arrayOfByte.length);
    localRdpPacket.skip(arrayOfByte.length);
    // The username is stored as decoded, with no domain conversion.
    paramBundle.putString("username", Util.asciiToString(arrayOfByte));
    arrayOfByte = new byte[97];
    localRdpPacket.copyOut(arrayOfByte, 0, localRdpPacket.getPosition(), arrayOfByte.length);
    localRdpPacket.skip(arrayOfByte.length);
    paramBundle.putString("password", Util.asciiToString(arrayOfByte));
    // Any nonzero error code is passed with the server id to sendError after every field is
    // stored.
    i = paramBundle.getInt("error");
    if (i != 0) {
      sendError(paramRdpSocket, paramRdpSessionConfig, i, paramBundle.getInt("serverid"));
    }
  }
  
  @Override
  protected void sendError(RdpSocket paramRdpSocket, RdpSessionConfig paramRdpSessionConfig, int paramInt1, int paramInt2)
    throws RdpException, IOException
  {
    reportError(paramRdpSocket, paramRdpSessionConfig, paramInt1, paramInt2);
  }
  
  @Override
  protected void sendSessionInit(RdpSocket paramRdpSocket, RdpSessionConfig paramRdpSessionConfig, int paramInt, boolean paramBoolean)
    throws RdpException, IOException
  {
    Log.debug(TAG4, "sendRappConfQuery, rcId is " + paramInt);
    ArrayList localArrayList = paramRdpSessionConfig.getRedirectList();
    int j = localArrayList.size();
    Log.debug(TAG4, "uAllRappIds size is " + j);
    // Each redirect id adds 4 bytes; with three ids, i = 12 and the body is 28 + 12 = 40 bytes.
    int i = j * 4;
    RdpPacket localRdpPacket = new RdpPacket(RappConstants.HEADER_LENGTH + 5 + 28 + i);
    byte[] arrayOfByte = paramRdpSessionConfig.getCertificateBytes();
    writeSslHeader(localRdpPacket, RappConstants.HEADER_LENGTH + 28 + i);
    writeHeader(localRdpPacket, 4098, 0, 0, i + 28);
    // The first 4 body bytes are a zero short, the byte 1 and a mode byte, so the fixed part still
    // totals 28 bytes: 4 + rcId 4 + certificate 16 + count 4.
    localRdpPacket.writeShortBe(0);
    localRdpPacket.writeByte(1);
    // The mode is 1 when paramBoolean is true and 2 otherwise.
    int k = paramBoolean ? 1 : 2;
    localRdpPacket.writeByte(k);
    localRdpPacket.writeIntBe(paramInt);
    localRdpPacket.copyIn(arrayOfByte, 0, localRdpPacket.getPosition(), 16);
    localRdpPacket.skip(16);
    localRdpPacket.writeIntBe(j);
    for (int n = 0; n < j; n++) {
      localRdpPacket.writeIntBe(((Integer)localArrayList.get(n)).intValue());
    }
    localRdpPacket.markEnd();
    // Only the bytes after the 5-byte outer header are transformed.
    writeRequest(localRdpPacket, 5, localRdpPacket.getEnd() - 5);
    paramRdpSocket.send(localRdpPacket);
  }
  
  @Override
  protected void writeHeader(RdpPacket paramRdpPacket, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    writeRappHeader(paramRdpPacket, paramInt1, paramInt2, paramInt3, paramInt4);
  }
  
  @Override
  protected void writeRequest(RdpPacket paramRdpPacket, int paramInt1, int paramInt2)
  {
    xorWithKey(paramRdpPacket, paramInt1, paramInt2, RappConstants.XOR_KEY);
  }
}
