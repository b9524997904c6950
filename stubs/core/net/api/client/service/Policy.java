// Stand-in for the policy object the licence/status client is built with (ChatFragment:
// new ApiClient(activity, new Policy())). The refusing ApiClient stand-in needs no settings from it.
package core.net.api.client.service;

public class Policy {
}
