package ly.warp.sdk.io.models;

import org.json.JSONObject;

/**
 * The user's pacing (distance walked) progress from the steps call: result.meters.month holds
 * the value reached this month and its goal. Missing levels give zeros, never null, since
 * PacingDetailsCallback reads them without a check.
 */
public class PacingDetails {

    private static final String RESULT = "result";
    private static final String METERS = "meters";
    private static final String MONTH = "month";
    private static final String VALUE = "value";
    private static final String GOAL = "goal";

    private final Meters meters;

    public PacingDetails(JSONObject response) {
        // A null response or missing result passes null down. Each level then turns null into its
        // own defaults, so getMeters().getMonth() is never null.
        final JSONObject result = response == null ? null : response.optJSONObject(RESULT);
        meters = new Meters(result == null ? null : result.optJSONObject(METERS));
    }

    public Meters getMeters() {
        return meters;
    }

    public static class Meters {

        private final Month month;

        Meters(JSONObject meters) {
            // For example, {"result":{"meters":{}}} gives a Month with value 0 and goal 0.
            month = new Month(meters == null ? null : meters.optJSONObject(MONTH));
        }

        public Month getMonth() {
            return month;
        }
    }

    public static class Month {

        private double value = 0;
        private double goal = 0;

        Month(JSONObject month) {
            if (month != null) {
                // optDouble also reads numeric text, so "1500.5" gives 1500.5. Anything
                // non-numeric gives the fallback 0.
                value = month.optDouble(VALUE, 0);
                goal = month.optDouble(GOAL, 0);
            }
        }

        public double getValue() {
            return value;
        }

        public double getGoal() {
            return goal;
        }
    }

}
