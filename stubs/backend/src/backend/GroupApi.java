// Backend replacement: Organization (issue 8); seed/groups.json.
package backend;

public class GroupApi {
	Backend backend;

	void register(Backend backend) {
		this.backend = backend;
	}
}
