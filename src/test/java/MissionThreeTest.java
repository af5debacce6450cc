import org.junit.Test;

/** Mission 3: destroying the flying command ship ends it. */
public class MissionThreeTest {
	@Test
	public void destroyingTheShipEndsItAndMissionFourFollows() {
		Host.startMission(3);
		Host.destroyBoss(10);
		Host.nextMission(4);
	}
}
