package plmstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;

/**
 * Stand-in for the PLM system that drawings come from: a small HTTP server that answers the
 * posted JSON array of material numbers with {"data": {number: [drawings]}}, from a JSON data
 * file mapping each material number to its drawings. Numbers it doesn't hold are left out.
 * Start: PlmServer PORT DATA_FILE.
 */
public class PlmServer {

    public static HttpServer start(int port, String dataFile) throws IOException {
        JSONObject drawings = JSON.parseObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            JSONObject data = new JSONObject();
            try (InputStream in = exchange.getRequestBody(); Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                for (String number : JSON.parseArray(scanner.hasNext() ? scanner.next() : "[]", String.class)) {
                    if (drawings.containsKey(number)) {
                        data.put(number, drawings.get(number));
                    }
                }
            }
            JSONObject response = new JSONObject();
            response.put("data", data);
            byte[] body = response.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("PLM stand-in listening on http://localhost:" + server.getAddress().getPort() + "/ with " + args[1]);
    }
}
