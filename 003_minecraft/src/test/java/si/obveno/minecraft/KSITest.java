/*
 * Checks the KSurvivalInventory plugin's weight report and its reload, the timed task that scales
 * exhaustion by carried weight, a world without weights, and the /ksi and weight commands.
 */
package si.obveno.minecraft;

import org.junit.Test;

import standin.ServerFixture;

public class KSITest extends ServerFixture {
	@Test
	public void weightReportsTheCarriedWeightAndReloadReadsNewWeights() throws Exception {
		load("KSurvivalInventory");
		run("join bob", "bob give 4 10", "bob give 3 5");
		assertPrinted(run("bob /weight"), "[to bob] [KSI]You carry 10 kg; hunger factor 1.05.");
		writeConfig("4: 1.0", "4: 2");
		assertPrinted(run("ksi reload"), "KSurvivalInventory Reloaded");
		// Doubling item 4's weight doubles the reported 10 kg to 20 kg.
		assertPrinted(run("bob /weight"), "[to bob] [KSI]You carry 20 kg; hunger factor 1.1.");
	}

	@Test
	public void theTaskScalesNewExhaustionByWeightAndTakesFood() throws Exception {
		load("KSurvivalInventory");
		run("join bob", "join carol", "join dave", "bob give 1 50", "bob exhaust 4.4", "carol exhaust 2.4");
		server.getScheduler().tick(10);
		// Only bob carries anything; carol's exhaustion and food stay as set, and dave had none.
		assertPrinted(run("bob look", "carol look", "dave look"), "bob at world 0.0 64.0 0.0, food 19, exhaustion 1.5,",
				"carol at world 0.0 64.0 0.0, food 20, exhaustion 2.4,", "dave at world 0.0 64.0 0.0, food 20, exhaustion 0.0,");
	}

	@Test
	public void aPlayerInAWorldWithoutWeightsIsLeftAlone() throws Exception {
		// The weights section for world is renamed to nether, which leaves the only world with
		// none.
		load("KSurvivalInventory", "  world:", "  nether:");
		run("join bob", "bob give 1 50", "bob exhaust 4.4");
		server.getScheduler().tick(10);
		assertPrinted(run("bob look"), "food 20, exhaustion 4.4,");
	}

	@Test
	public void ksiShowsTheVersionAndWeightRefusesTheConsole() throws Exception {
		load("KSurvivalInventory");
		run("join bob");
		// The second line runs from the console.
		assertPrinted(run("bob /ksi", "weight"), "[to bob] KSurvivalInventory 1.2", "Command can not be run from console!");
	}
}
