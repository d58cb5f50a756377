/*
 * Does the part of the game's Unity scripts against the game-server stand-in: fetches the features
 * list and redeems a code with GoldRedemption, polling isDone, then posts the same code with
 * NativeHttpsRequest and await. Run: mvn -q test-compile exec:java -Dexec.args="CASTLE100 token"
 */
package com.miredex.cardcastle;

import com.miredex.cardcastle.network.NativeHttpsRequest;
import com.miredex.cardcastle.server.GameServer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import javax.net.ssl.HttpsURLConnection;

public final class RedeemExample {
  public static void main(String[] args) throws Exception {
    String code = args.length > 0 ? args[0] : "CASTLE100";
    String token = args.length > 1 ? args[1] : "player-token";
    GameServer server = new GameServer();
    server.start();
    // The app trusts its server as its network security config says; here that is the stand-in.
    HttpsURLConnection.setDefaultSSLSocketFactory(server.trust());
    System.setProperty("cardcastle.url", server.base());
    try {
      print("GoldRedemption features", new GoldRedemption());
      print("GoldRedemption redeem " + code, new GoldRedemption(code, token));
      NativeHttpsRequest request = new NativeHttpsRequest("POST", server.base() + "redeem-gold",
          ("code=" + URLEncoder.encode(code, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8),
          null, "Bearer " + token, 5000);
      request.await(10000);
      System.out.println("NativeHttpsRequest redeem " + code + ": status " + request.getStatus()
          + ", body " + request.getBody() + ", error " + request.getError());
    } finally {
      server.stop();
    }
  }

  private static void print(String what, GoldRedemption redemption) throws InterruptedException {
    while (!redemption.isDone()) {
      Thread.sleep(10);
    }
    // GoldRedemption tells an error by a negative status: -1 I/O, -2 TLS, -3 timeout.
    System.out.println(what + ": status " + redemption.getStatus() + ", body " + redemption.getBody());
  }
}
