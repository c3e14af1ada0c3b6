package stubs;

import org.junit.rules.ExternalResource;

/**
 * JUnit 4 way to bring up the stand-in server (see StubServer) for a test class:
 * {@code @ClassRule public static StubServerRule server = new StubServerRule();}
 * It starts the server with freshly seeded stores unless it is running already, and stops it
 * afterwards only if it started it.
 */
public class StubServerRule extends ExternalResource {

	private boolean started;

	@Override
	protected void before() {
		started = StubServer.start();
	}

	@Override
	protected void after() {
		if (started) {
			StubServer.stop();
		}
	}
}
