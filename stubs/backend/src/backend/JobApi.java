// Backend replacement: PartTimeJob (issue 7); seed/jobs.json.
package backend;

public class JobApi {
	Backend backend;

	void register(Backend backend) {
		this.backend = backend;
	}
}
