// Stands in for the WinRun4J launcher, a Windows program that does not run here: it does the launcher's part and no more.
// It runs app.Service's serviceMain on a thread and, when interrupted (Ctrl-C or SIGTERM), sends the stop request the way
// the launcher does, waits for serviceMain to return and prints its return code.
// Run from a folder holding melon.conf: java -cp target/melon-0.1.jar examples/ServiceHost.java

import org.boris.winrun4j.AbstractService;

import app.Service;

public class ServiceHost {

	public static void main(String[] args) throws Exception {
		Service service = new Service();
		// A one-element array lets the thread's lambda hand back the return code, since captured
		// locals must be effectively final.
		int[] code = new int[1];
		Thread main = new Thread(() -> {
			try {
				code[0] = service.serviceMain(args);
			} catch (Exception e) {
				e.printStackTrace();
				// -1 marks a serviceMain that threw instead of returning.
				code[0] = -1;
			}
		});
		main.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				service.serviceRequest(AbstractService.SERVICE_CONTROL_STOP);
				// Joining makes sure code[0] holds serviceMain's own result before it is printed.
				main.join();
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.out.println("serviceMain returned " + code[0]);
		}));
	}
}
