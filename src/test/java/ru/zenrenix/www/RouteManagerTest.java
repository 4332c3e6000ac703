package ru.zenrenix.www;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.misc.RoutePoints;
import routing.RoutingServer;

@RunWith(RobolectricTestRunner.class)
public class RouteManagerTest {
    @Test
    public void routeThroughStandIn() throws Exception {
        RoutingServer server = new RoutingServer().start();
        try {
            RoutePoints points = new RoutePoints();
            points.add(new RoutePoint(55.75, 37.61, "a"));
            points.add(new RoutePoint(55.76, 37.63, "b"));
            CompletableFuture<RoutePoints> result = new CompletableFuture<>();
            RouteManager.getInstance().calcFullRoute(RuntimeEnvironment.getApplication(), points, new RouteManager.IRouteReceiver() {
                public void success(RoutePoints route) { result.complete(route); }
                public void failed() { result.complete(null); }
            });
            RoutePoints route = result.get(20, TimeUnit.SECONDS);
            assertEquals(3, route.size());
            assertEquals(37.63, route.get(1).lon, 1e-9);
        } finally {
            server.stop();
        }
    }
}
