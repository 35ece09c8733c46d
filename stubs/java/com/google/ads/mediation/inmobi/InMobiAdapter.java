// Stand-in for the InMobi mediation adapter: only its class literal keys the network extras.
package com.google.ads.mediation.inmobi;

public final class InMobiAdapter {
}
