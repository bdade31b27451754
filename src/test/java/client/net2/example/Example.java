/*
 * Runs one command from the command line. It builds a String command with a 10-second timeout and
 * optional gzip, sends it through OkHttpNetTransport with TextConverter, and prints each reported
 * state. The main thread waits on a one-count latch that either onResult or onError releases. It
 * then exits with 0 when the command holds no failure and 1 otherwise.
 */
package client.net2.example;

import client.net2.NetCommand;
import client.net2.listener.NetErrorEvent;
import client.net2.listener.NetEvent;
import client.net2.listener.NetListener;
import client.net2.listener.NetResultEvent;
import client.net2.listener.NetState;
import client.net2.okhttp.OkHttpNetTransport;

import java.net.URI;
import java.util.concurrent.CountDownLatch;

import org.jetbrains.annotations.NotNull;

/**
 * Sends a text as a command and prints each state, then the result or the error.
 * Arguments: {@code <url> <command> <text> [gzip]}.
 */
public class Example {
    public static void main(final String[] args) throws InterruptedException {
        // Fewer than three arguments throws ArrayIndexOutOfBoundsException before anything is
        // sent.
        final NetCommand<String, String> command = new NetCommand<>(URI.create(args[0]), args[1], args[2], String.class);
        // Only a fourth argument equal to "gzip" turns zip on; any other value, or none, leaves it
        // off.
        command.setZip(args.length > 3 && "gzip".equals(args[3]));
        command.setTimeout(10_000L);

        final CountDownLatch finished = new CountDownLatch(1);
        new OkHttpNetTransport().send(command, new TextConverter(), new NetListener<>() {
            @Override
            public void onState(@NotNull final NetEvent<String, String> event, @NotNull final NetState state) {
                System.out.println(state);
            }

            @Override
            public void onResult(@NotNull final NetResultEvent<String, String> event) {
                System.out.println("Result: " + event.getResult() + "\n" + event.getTelemetry());
                finished.countDown();
            }

            @Override
            public void onError(@NotNull final NetErrorEvent<String, String> event) {
                System.out.println("Error: " + event.getFailure() + ", data sent: " + event.isDataSent());
                finished.countDown();
            }
        });
        finished.await();
        // OkHttp's threads would otherwise keep the JVM up for a minute.
        System.exit(command.getFailure() == null ? 0 : 1);
    }
}
