/*
 * Adapts JobsReborn's static managers to the CareerHook interface. Career, level and title all
 * read the player's first job progression through the progression helper, and fall back to null,
 * zero or an empty string when it finds none. Money boosts and the job list go straight to the
 * JobsReborn job registry.
 */
package dorsavik.lichdenmarket;

import com.gamingmesh.jobs.Jobs;
import com.gamingmesh.jobs.container.BoostMultiplier;
import com.gamingmesh.jobs.container.CurrencyType;
import com.gamingmesh.jobs.container.Job;
import com.gamingmesh.jobs.container.JobProgression;
import com.gamingmesh.jobs.container.JobsPlayer;
import com.gamingmesh.jobs.container.Title;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

/** Career data and money boosts backed by JobsReborn. */
final class JobsCareers implements CareerHook {

    @Override
    public String careerOf(Player player) {
        JobProgression progression = progression(player);
        return progression == null ? null : progression.getJob().getName();
    }

    @Override
    public int levelOf(Player player) {
        JobProgression progression = progression(player);
        return progression == null ? 0 : progression.getLevel();
    }

    @Override
    public String titleOf(Player player) {
        JobProgression progression = progression(player);
        if (progression == null) {
            return "";
        }
        // Titles are looked up by the progression's level together with its job name.
        Title title = Jobs.getTitleManager().getTitle(progression.getLevel(), progression.getJob().getName());
        return title == null ? "" : strip(title.getName());
    }

    @Override
    public boolean setMoneyBoost(String jobName, double multiplier) {
        Job job = Jobs.getJob(jobName);
        if (job == null) {
            return false;
        }
        // The job receives a fresh multiplier in which this code sets only the money currency.
        job.setBoost(new BoostMultiplier().add(CurrencyType.MONEY, multiplier));
        // False above means no job matched the given name, so callers can report it.
        return true;
    }

    @Override
    public List<String> jobNames() {
        List<String> names = new ArrayList<>();
        for (Job job : Jobs.getJobs()) {
            names.add(job.getName());
        }
        return names;
    }

    private static JobProgression progression(Player player) {
        if (player == null) {
            return null;
        }
        try {
            JobsPlayer jobsPlayer = Jobs.getPlayerManager().getJobsPlayer(player);
            if (jobsPlayer == null) {
                return null;
            }
            List<JobProgression> progression = jobsPlayer.getJobProgression();
            // Only the first progression counts, so a player in several jobs reports just that
            // one.
            return progression == null || progression.isEmpty() ? null : progression.get(0);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static String strip(String name) {
        if (name == null) {
            return "";
        }
        // Removes legacy colour and format codes led by & or § and hex codes written as {#rrggbb},
        // so "&6§lMiner {#ffaa00}" becomes "Miner".
        return name.replaceAll("[&§][0-9a-fk-orA-FK-OR]", "").replaceAll("\\{#[0-9a-fA-F]{6}}", "").trim();
    }
}
