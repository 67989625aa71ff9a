/*
 * Waits on a stream for one Modbus TCP frame, as a Callable run on another thread. After each byte
 * read, it checks whether the header's length field plus six equals the bytes held. It then
 * returns the frame, or an empty list once timeOut milliseconds pass.
 */
package com.mitatro.jmodbus;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Tcp Reader reads in bytes until a full message has arrived and forwards it to the waiting
 * thread.
 */
public class TcpReader implements Callable<List<Byte>> {

  private static final int MBAP_HEADER_SIZE = 6;
  private DataInputStream input;
  private int timeOut;

  public TcpReader(DataInputStream input, int timeOut) {
    this.input = input;
    this.timeOut = timeOut;
  }

  @Override
  public List<Byte> call() throws IOException, InterruptedException {
    long startTime = System.currentTimeMillis();
    List<Byte> list = new ArrayList<Byte>();
    while (System.currentTimeMillis() - startTime < timeOut) {
      int inputAvailable = input.available();
      while (inputAvailable >= 1) {
        list.add(input.readByte());
        inputAvailable = input.available();
        if (checkForFullMessage(list)) {
          return list;
        }
      }
      Thread.sleep(1);
    }
    return Collections.emptyList();
  }

  private static boolean checkForFullMessage(List<Byte> list) {
    if (list.size() < MBAP_HEADER_SIZE) {
      return false;
    }
    byte[] lengthData = new byte[] {list.get(4), list.get(5)};
    int length = ModbusUtil.byteArrayTo16BitIntegerHighByteFirst(lengthData);
    // For example, length bytes 00 06 give 6, so the frame is complete at exactly 12 bytes.
    return length + MBAP_HEADER_SIZE == list.size();
  }

}
