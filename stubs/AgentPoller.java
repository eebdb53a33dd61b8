/*
 * Stand-in for the remote monitoring agent that polls JTM over JTM_Port; that agent is outside code
 * and not available here. It speaks JavaAgentCommunicator's protocol: one ArrayList written
 * through an ObjectOutputStream (the key "JTM", then nothing or the nine settings in
 * PropsManager.propsOrder order), and back the Hashtable of pattern name -> measure table.
 *
 * Run: java [-Dkey=KEY] stubs/AgentPoller.java HOST PORT [URL_Pattern_Discovery_Mode URL_Patterns
 *      Max_URL_Segments Filtered_URL_Patterns Slow_URL_Threshold Method_Exec_CutOff
 *      Max_Slow_URLs_Per_Test_Period Max_Error_URLs_Per_Test_Period egMeasPeriod]
 * The key is "JTM" unless -Dkey names another.
 */
package stubs;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AgentPoller {

	public static void main(String[] args) throws Exception {
		if (args.length != 2 && args.length != 11) {
			System.err.println("usage: AgentPoller HOST PORT [nine settings]");
			System.exit(2);
		}
		ArrayList<Object> request = new ArrayList<Object>();
		request.add(System.getProperty("key", "JTM"));
		request.addAll(Arrays.asList(args).subList(2, args.length));
		Object answer = poll(args[0], Integer.parseInt(args[1]), null, request);
		System.out.print(answer instanceof Map ? describe((Map<?, ?>) answer) : "Answer: " + answer + "\n");
	}

	/**
	 * Sends the request list and gives what JTM answers: the measure Hashtable, a String when the
	 * request is refused, or null when JTM closes the connection without an answer. localAddress,
	 * when not null, is the address this side binds to (e.g. 127.0.0.2 to poll as another host).
	 */
	public static Object poll(String host, int port, InetAddress localAddress, List<Object> request) throws IOException, ClassNotFoundException {
		try (Socket socket = new Socket()) {
			if (localAddress != null) {
				socket.bind(new InetSocketAddress(localAddress, 0));
			}
			socket.connect(new InetSocketAddress(host, port), 5000);
			socket.setSoTimeout(30000);
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(new ArrayList<Object>(request));
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			try {
				return in.readObject();
			} catch (EOFException closedWithoutAnswer) {
				return null;
			}
		}
	}

	/**
	 * Per pattern: each sub component's average time and count (those with a count), then the slow
	 * and the error URLs with their trees, one node a line.
	 */
	public static String describe(Map<?, ?> measures) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<?, ?> pattern : new TreeMap<Object, Object>(measures).entrySet()) {
			text.append("Pattern ").append(pattern.getKey()).append('\n');
			Map<?, ?> table = new TreeMap<Object, Object>((Map<?, ?>) pattern.getValue());
			for (Map.Entry<?, ?> measure : table.entrySet()) {
				List<?> values = (List<?>) measure.getValue();
				if (measure.getKey().toString().endsWith("_DETAILS")) {
					for (Object url : values) {
						List<?> details = (List<?>) url;
						text.append("  ").append(measure.getKey()).append(": ").append(details.get(1))
								.append(" (application ").append(details.get(0)).append(", client ").append(details.get(2))
								.append(", ").append(details.get(3)).append(" s)\n");
						text.append("    sub components: ").append(details.get(4)).append('\n');
						for (String node : details.get(5).toString().split("%\\*%")) {
							text.append("    ").append(node.replace("#=#", " | ").replace("\n", " ")).append('\n');
						}
					}
				} else if (((Number) values.get(1)).doubleValue() != 0) {
					text.append("  ").append(measure.getKey()).append(": average ").append(values.get(0))
							.append(" s, count ").append(values.get(1)).append('\n');
				}
			}
		}
		return text.toString();
	}
}
