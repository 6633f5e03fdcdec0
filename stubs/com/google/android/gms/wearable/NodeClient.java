/*
 * Stand-in for Play services' Wearable API: the other nodes of the in-process link that are
 * reachable now.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class NodeClient {
    private final Wearable.LocalNode local;

    NodeClient(Wearable.LocalNode local) {
        this.local = local;
    }

    public Task<List<Node>> getConnectedNodes() {
        return Tasks.forResult(new ArrayList<>(Wearable.reachableNodes(local, null)));
    }
}
