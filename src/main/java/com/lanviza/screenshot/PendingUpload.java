/*
 * Holds one encoded screenshot upload (headers, raw body and its HTTP callback) so that a failed
 * upload can be sent again unchanged. The encrypted bytes are attached later through setEncrypted
 * and stay null otherwise.
 */
package com.lanviza.screenshot;

import com.lanviza.library.http.HttpCallback;

import java.util.Map;

public class PendingUpload {
   public final Map<String, String> headers;
   public final byte[] body;
   public final HttpCallback callback;
   private byte[] encrypted;

   public PendingUpload(Map<String, String> headers, byte[] body, HttpCallback callback) {
      this.headers = headers;
      this.body = body;
      this.callback = callback;
   }

   public void setEncrypted(byte[] encrypted) {
      this.encrypted = encrypted;
   }

   public byte[] getEncrypted() {
      return encrypted;
   }
}
