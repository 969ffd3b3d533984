package example;

import com.tibco.pvm.im.db.tools.Application;
import com.tibco.pvm.im.db.tools.BwDbUtil;
import com.tibco.pvm.im.db.tools.CheckpointMetadata;
import com.tibco.pvm.im.db.tools.CheckpointType;
import com.tibco.pvm.im.db.tools.GroupInfo;
import com.tibco.pvm.im.db.tools.Module;
import com.tibco.pvm.im.db.tools.util.DbPersistMode;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Prints what the database tools find in the tables an engine wrote: the group, the modules, the
 * applications, the applications with active checkpoints and, in GROUP mode, the active and
 * retained checkpoints with their details.
 * Usage: DbToolsExample properties-file [key=value ...]
 * The file has the db.* keys of the main example. db.persist.mode is "datastore" (the checkpoint
 * tables of a singleton group, which the main example's checkpoint option writes) unless given;
 * "group" reads those of a distributed group.
 */
public class DbToolsExample {

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(args[0])) {
            props.load(in);
        }
        props.putIfAbsent("db.persist.mode", "datastore");
        // the tools read on pooled connections that they neither commit nor close: in auto-commit
        // mode these hold no locks
        props.putIfAbsent("dbcp.defaultAutoCommit", "true");
        for (int i = 1; i < args.length; i++) {
            props.setProperty(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        }
        for (String line : describe(new BwDbUtil(props))) {
            System.out.println(line);
        }
    }

    public static List<String> describe(BwDbUtil util) throws Exception {
        List<String> lines = new ArrayList<String>();
        GroupInfo group = util.getGroupInfo();
        lines.add("group " + group.getName() + " " + group.getUuid() + " created " + group.getCreationDate());
        for (Module module : util.listModules()) {
            lines.add("module " + module.getId() + " " + module.getModuleName() + " version " + module.getVersion()
                + (module.isEnabled() ? " enabled" : "") + (module.isDeployed() ? " deployed" : ""));
        }
        for (Application app : util.listApplications()) {
            lines.add("application " + app.getId() + " " + app.getName() + " of module " + app.getRefModuleId());
        }
        for (CheckpointType type : CheckpointType.values()) {
            lines.add("applications with active " + type + " checkpoints: " + util.activeCheckpointsAppNames(type));
        }
        if (util.dumpDbInfo().getDbPersistMode() != DbPersistMode.GROUP) {
            lines.add("checkpoints are listed in GROUP mode only");
            return lines;
        }
        // a checkpoint's description has no getters: its fields are read as JSON
        ObjectMapper fields = new ObjectMapper().setVisibility(JsonMethod.FIELD, Visibility.ANY);
        for (String status : new String[] {"active", "retained"}) {
            List<CheckpointMetadata> checkpoints = status.equals("active")
                ? util.listActiveCheckpoints(null) : util.listRetainedCheckpoints(null);
            for (CheckpointMetadata checkpoint : checkpoints) {
                long processId = ((Number) fields.convertValue(checkpoint, Map.class).get("processId")).longValue();
                lines.add(status + " " + fields.writeValueAsString(checkpoint) + " " + util.checkpointDetails(processId).toJson());
            }
        }
        return lines;
    }
}
