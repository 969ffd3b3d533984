/*
 * Stores compiled process modules and their process definitions in the PE_MODULE and
 * PE_PROCESS_DEFINITION tables, and reads back module metadata, the enabled and deployed flags,
 * and the compiled objects themselves. Every public method wraps its SQL in an anonymous
 * IpmDbBlock whose run delegates to execute, then hands that block to the one runner fetched in
 * the constructor. The SQL text comes from the queries array, which buildQueries fills once and
 * the int constants index. Each compiled object is written in two encodings, a JSON CLOB
 * (JSON_ENC) and a binary BLOB (BIN_ENC). Loading tries the binary column first; when that throws,
 * it falls back to JSON and rewrites the binary column from the result.
 */
package com.tibco.pvm.im.db.system.manager;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.util.ImModuleInfo;
import com.tibco.pvm.im.util.store.ImModuleStore;
import com.tibco.pvm.infra.support.compiled.IpmCompiledModule;
import com.tibco.pvm.infra.support.compiled.IpmCompiledProcess;
import com.tibco.pvm.infra.support.compiled.json.IpmJsonSerializer;
import com.tibco.pvm.infra.util.block.IpmDbBlockRunnerManager;
import com.tibco.pvm.infra.util.db.block.IpmDbBlock;
import com.tibco.pvm.infra.util.db.block.IpmDbBlockRunner;
import com.tibco.pvm.util.PmDbType;
import com.tibco.pvm.util.db.PmDbLobUtil;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ImDbModuleStore implements ImModuleStore {

	/**
	 * Slot indices into the queries array, one per statement. buildQueries fills each slot, and
	 * queryCount sizes the array. With indices 0 through 19, queryCount must stay at 20; a new
	 * statement needs the next free index and a larger queryCount.
	 */
	private static final int queryModuleByIdSql = 0;

	private static final int queryAllModulesSql = 1;

	private static final int queryModuleByNameAndVersionSql = 2;

	private static final int queryLatestModuleByNameSql = 3;

	private static final int queryModulesByNameSql = 4;

	private static final int queryLatestModuleVersionsSql = 5;

	private static final int updateModuleEnabledSql = 6;

	private static final int updateModuleDeployedSql = 7;

    private static final int queryModuleDeployedSql = 8;

	private static final int insertModuleSql = 9;

	private static final int deleteModuleSql = 10;

	private static final int updateModuleBinarySql = 11;

	private static final int queryModuleBinarySql = 12;

	private static final int queryModuleJsonSql = 13;

	private static final int insertProcessDefinitionSql = 14;

	private static final int deleteProcessDefinitionsSql = 15;

	private static final int updateProcessBinarySql = 16;

	private static final int queryProcessBinarySql = 17;

	private static final int queryProcessJsonSql = 18;

	private static final int moduleExistsSql = 19;

	/**
	 * Array length for queries, one past the highest slot index.
	 */
	private static final int queryCount = 20;

	/**
	 * Single runner shared by every method in this class, obtained from the manager as
	 * getTxRunner(false).
	 */
	private final IpmDbBlockRunner blockRunner;

	/**
	 * SQL text indexed by the slot constants. It is built once in the constructor and only read
	 * afterwards.
	 */
	private final String[] queries;

	/**
	 * Database type reported by the runner. It is passed to PmDbLobUtil whenever a CLOB or BLOB
	 * parameter is bound.
	 */
	private final PmDbType dbType;

	/**
	 * The order matters here: the runner has to be fetched before its database type can be read,
	 * and that type is then given to buildQueries.
	 */
	public ImDbModuleStore(IpmDbBlockRunnerManager manager) {
		blockRunner = manager.getTxRunner(false);

		dbType = blockRunner.getDbType();

		queries = buildQueries(dbType);
	}

	/**
	 * Inserts one PE_MODULE row and then one PE_PROCESS_DEFINITION row per compiled process, all
	 * inside a single block run with the caller's context. The module row always starts with
	 * IS_DEPLOYED false; deployed() changes that later.
	 */
	public void storeModule(final PmContext context, final IpmCompiledModule module,
			final List<IpmCompiledProcess> definitions, final boolean enableModule) {
		IpmDbBlock runnable = new IpmDbBlock<Void>() {
			public Void execute(Connection conn, PmContext context) throws SQLException {
				PreparedStatement qiModule = null;
				PreparedStatement qiDefinition = null;

				try {
					// Both encodings are built before the insert, so the row gets JSON_ENC and
					// BIN_ENC together. The loaders below rely on being able to read either
					// column.
					Blob moduleBlob = PmDbLobUtil.createBlob(context, module);
					Clob moduleClob = PmDbLobUtil.createClob(IpmJsonSerializer.serialize(context, module));

					qiModule = conn.prepareStatement(queries[insertModuleSql]);
					// Bindings follow the column order of the insert statement: ID, NAME, VERSION,
					// ENABLED, IS_DEPLOYED, JSON_ENC, BIN_ENC.
					qiModule.setLong(1, module.getPrimaryId());
					qiModule.setString(2, module.getName());
					qiModule.setInt(3, module.getVersion());
					qiModule.setBoolean(4, enableModule);
					qiModule.setBoolean(5, false);
					PmDbLobUtil.setClob(qiModule, 6, moduleClob, dbType);
					PmDbLobUtil.setBlob(qiModule, 7, moduleBlob, dbType);
					
					qiModule.executeUpdate();

					// Each definition row stores the module's primary id as MODULE_ID, and
					// deleteModule later removes definitions by that id. An empty list stores the
					// module row alone.
					for (IpmCompiledProcess proc : definitions) {
						Blob defBlob = PmDbLobUtil.createBlob(context, proc);
						Clob defClob = PmDbLobUtil.createClob(IpmJsonSerializer.serialize(context, proc));

						// A fresh statement is prepared for each process and closed at the end of
						// its pass. If a pass throws partway through, the finally block closes
						// that pass's statement.
						qiDefinition = conn.prepareStatement(queries[insertProcessDefinitionSql]);
						// Bindings follow the insert column order: ID, MODULE_ID, NAME, JSON_ENC,
						// BIN_ENC.
						qiDefinition.setLong(1, proc.getPrimaryId());
						qiDefinition.setLong(2, module.getPrimaryId());
						qiDefinition.setString(3, proc.getName());
						PmDbLobUtil.setClob(qiDefinition, 4, defClob, dbType);
						PmDbLobUtil.setBlob(qiDefinition, 5, defBlob, dbType);
						qiDefinition.executeUpdate();
						qiDefinition.close();
					}
				} finally {
					if (qiModule != null)
						try {
							qiModule.close();
						} catch (Exception ignored) {}
					if (qiDefinition != null)
						try {
							qiDefinition.close();
						} catch (Exception ignored) {}
				}
				return null;
			}

			public Void run(Connection connection, PmContext context) throws SQLException {
				return execute(connection, context);
			}
		};

		blockRunner.run(context, runnable);
	}

	/**
	 * Removes the module row first and then every definition row whose MODULE_ID matches. An id
	 * with no rows simply makes both updates affect zero rows.
	 */
	public void deleteModule(final long moduleId) {
		IpmDbBlock runnable = new IpmDbBlock<Void>() {
			public Void execute(Connection conn, PmContext context) throws SQLException {
				PreparedStatement queryMod = null;
				PreparedStatement queryDef = null;
				try {
					queryMod = conn.prepareStatement(queries[deleteModuleSql]);
					queryMod.setLong(1, moduleId);
					queryMod.executeUpdate();
					queryDef = conn.prepareStatement(queries[deleteProcessDefinitionsSql]);
					queryDef.setLong(1, moduleId);
					queryDef.executeUpdate();
				} finally {
					if (queryMod != null) {
						try {
							queryMod.close();
						} catch (Exception ignore) {}
					}
					if (queryDef != null) {
						try {
							queryDef.close();
						} catch (Exception ignore) {}
					}
				}
				return null;
			}

			public Void run(Connection connection, PmContext context) throws SQLException {
				return execute(connection, context);
			}
		};

		blockRunner.run(runnable);
	}

	/**
	 * Reports whether a PE_MODULE row has this id. The query selects a constant, so only the
	 * presence of a row is checked.
	 */
	public boolean moduleExists(final long id) {
		IpmDbBlock runnable = new IpmDbBlock<Boolean>() {
			public Boolean execute(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				ResultSet rs = null;
				try {
					query = conn.prepareStatement(queries[moduleExistsSql]);
					query.setLong(1, id);
					rs = query.executeQuery();

					// True when at least one row came back and false for none. The finally block
					// closes the result set and statement after this value is computed.
					return rs.next();
				} finally {
					if (rs != null) {
						try{
							rs.close();
						}catch(Exception e){}
					}
					if (query != null) {
						try{
							query.close();
						}catch(Exception e){}
					}
				}
			}

			public Boolean run(Connection connection, PmContext context) throws SQLException {
				return execute(connection, context);
			}
		};

		// The block always yields a Boolean from rs.next(), so the cast gets a non-null value
		// whenever no exception is thrown.
		return (Boolean) blockRunner.run(runnable);
	}

	/**
	 * Returns the compiled module by reading BIN_ENC first. If that read throws for any reason,
	 * for instance because the stored binary can no longer be turned into an object, JSON_ENC is
	 * read instead.
	 */
	public IpmCompiledModule loadCompiledModule(PmContext context, long moduleId) {
		IpmCompiledModule module;
		try {
			// Try loading module BIN_ENC
			module = loadModuleBlob(context, moduleId);
		} catch (Exception e) {
			// Could not do that. Use JSON_ENC
			module = loadModuleJson(context, moduleId);

			// After a JSON fallback, the binary column is rewritten from the loaded module so
			// later calls take the faster binary path. A failure here is only printed, and the
			// module loaded from JSON is still returned.
			try {
				saveModuleBlob(module);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}

		return module;
	}

	/**
	 * Same binary-first, JSON-fallback path as loadCompiledModule, but applied to a row in
	 * PE_PROCESS_DEFINITION.
	 */
	public IpmCompiledProcess loadCompiledProcess(PmContext context, long processId) {
		IpmCompiledProcess process;
		try {
			// Try loading process BIN_ENC
			process = loadProcessBlob(context, processId);
		} catch (Exception e) {
			process = loadProcessJson(context, processId);
			// Could not do that. Use JSON_ENC

			try {
				// The binary column is rewritten so the next load of this process reads BIN_ENC. A
				// failed write is printed and ignored.
				saveProcessBlob(process);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}

		return process;
	}

	/**
	 * Returns null when no module has this id. Otherwise it returns the stored name, version and
	 * flags wrapped with the id passed in.
	 */
	public ImModuleInfo getModule(final long moduleId) {
		IpmDbBlock runnable = new IpmDbBlock<ImModuleInfo>() {
			public ImModuleInfo execute(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				ResultSet rs = null;
				try {
					query = conn.prepareStatement(queries[queryModuleByIdSql]);
					query.setLong(1, moduleId);
					rs = query.executeQuery();
					ImModuleInfo m = null;
					if (rs.next()) {
						// JDBC columns are 1-based and follow the select list NAME, VERSION,
						// ENABLED, IS_DEPLOYED, so these indices must change whenever that query
						// changes.
						String moduleName = rs.getString(1);
						int moduleVersion = rs.getInt(2);
						boolean enabled = rs.getBoolean(3);
				                boolean deployed = rs.getBoolean(4);
						m = new ImModuleInfo(moduleId, moduleName, moduleVersion, enabled, deployed);
					}
					return m;
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Exception ignore) {}
					}
					if (query != null) {
						try {
							query.close();
						} catch (Exception ignore) {}
					}
				}
			}

			public ImModuleInfo run(Connection connection, PmContext context) throws SQLException {
				return execute(connection, context);
			}
		};

		return (ImModuleInfo) blockRunner.run(runnable);
	}

	/**
	 * Lists every PE_MODULE row in whatever order the database returns, since the query has no
	 * ORDER BY.
	 */
	public Collection<ImModuleInfo> getAllModules() {
		IpmDbBlock runnable = new IpmDbBlock<List<ImModuleInfo>>() {
			public List<ImModuleInfo> execute(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				ResultSet rs = null;
				try {
					query = conn.prepareStatement(queries[queryAllModulesSql]);
					rs = query.executeQuery();
					// The first rs.next() separates the empty case from the rest. The do-while
					// then reads the row that call already positioned before advancing.
					if (rs.next()) {
						List<ImModuleInfo> modules = new ArrayList<>();
						ImModuleInfo module;
						do {
							long moduleId = rs.getLong(1);
							String moduleName = rs.getString(2);
							int moduleVersion = rs.getInt(3);
							boolean enabled = rs.getBoolean(4);
				                boolean deployed = rs.getBoolean(5);
							module = new ImModuleInfo(moduleId, moduleName, moduleVersion, enabled, deployed);
							modules.add(module);
						} while (rs.next());
						return modules;
					}
					// With no rows this returns the shared immutable empty list from Collections,
					// so callers must not add to the result.
					return Collections.emptyList();
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Exception ignore) {}
					}
					if (query != null) {
						try {
							query.close();
						} catch (Exception ignore) {}
					}
				}
			}

			public List<ImModuleInfo> run(Connection connection, PmContext context) throws SQLException {
				return execute(connection, context);
			}
		};

		return (Collection<ImModuleInfo>) blockRunner.run(runnable);
	}

	/**
	 * Returns one entry per module name, the one with the highest version. For example, rows A v1,
	 * A v2 and B v1 give A v2 and B v1. With no rows it returns the immutable empty list.
	 */
	public List<ImModuleInfo> getLatestModuleVersions() {
		IpmDbBlock runnable = new IpmDbBlock<List<ImModuleInfo>>() {
			public List<ImModuleInfo> execute(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				ResultSet rs = null;
				try {
					query = conn.prepareStatement(queries[queryLatestModuleVersionsSql]);
					rs = query.executeQuery();
					if (rs.next()) {
						List<ImModuleInfo> modules = new ArrayList<>();
						ImModuleInfo module;
						do {
							long moduleId = rs.getLong(1);
							String moduleName = rs.getString(2);
							int moduleVersion = rs.getInt(3);
							boolean enabled = rs.getBoolean(4);
				                boolean deployed = rs.getBoolean(5);
							module = new ImModuleInfo(moduleId, moduleName, moduleVersion, enabled, deployed);
							modules.add(module);
						} while (rs.next());
						return modules;
					}
					return Collections.emptyList();
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Exception ignore) {}
					}
					if (query != null) {
						try {
							query.close();
						} catch (Exception ignore) {}
					}
				}
			}

			public List<ImModuleInfo> run(Connection connection, PmContext context) throws SQLException {
				return execute(connection, context);
			}
		};

		return (List<ImModuleInfo>) blockRunner.run(runnable);
	}

	/**
	 * Returns the highest-version row for one name, or null when the name is unknown. Only the
	 * first row is read, so if a name had two rows with the same top version, just one would be
	 * returned.
	 */
	public ImModuleInfo getLatestModuleVersion(final String moduleName) {
		IpmDbBlock runnable = new IpmDbBlock<ImModuleInfo>() {
			public ImModuleInfo execute(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				ResultSet rs = null;
				try {
					query = conn.prepareStatement(queries[queryLatestModuleByNameSql]);
					query.setString(1, moduleName);
					rs = query.executeQuery();
					ImModuleInfo module = null;
					if (rs.next()) {
						long moduleId = rs.getLong(1);
						int moduleVersion = rs.getInt(2);
						boolean enabled = rs.getBoolean(3);
				                boolean deployed = rs.getBoolean(4);
						// The name is not in the select list, so the argument is reused when
						// building the info object.
						module = new ImModuleInfo(moduleId, moduleName, moduleVersion, enabled, deployed);
					}
					return module;
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Exception ignore) {}
					}
					if (query != null) {
						try {
							query.close();
						} catch (Exception ignore) {}
					}
				}
			}

			public ImModuleInfo run(Connection connection, PmContext context) throws SQLException {
				return execute(connection, context);
			}
		};

		return (ImModuleInfo) blockRunner.run(runnable);
	}

	/**
	 * Returns every version stored under one name, in database order, or the immutable empty list
	 * when there are none.
	 */
	public List<ImModuleInfo> getModules(final String moduleName) {
		IpmDbBlock runnable = new IpmDbBlock<List<ImModuleInfo>>() {
			public List<ImModuleInfo> execute(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				ResultSet rs = null;
				try {
					query = conn.prepareStatement(queries[queryModulesByNameSql]);
					query.setString(1, moduleName);
					rs = query.executeQuery();
					if (rs.next()) {
						List<ImModuleInfo> modules = new ArrayList<>();
						ImModuleInfo module;
						do {
							long moduleId = rs.getLong(1);
							int moduleVersion = rs.getInt(2);
							boolean enabled = rs.getBoolean(3);
				                boolean deployed = rs.getBoolean(4);
							module = new ImModuleInfo(moduleId, moduleName, moduleVersion, enabled, deployed);
							modules.add(module);
						} while (rs.next());
						return modules;
					}
					return Collections.emptyList();
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Exception ignore) {}
					}
					if (query != null) {
						try {
							query.close();
						} catch (Exception ignore) {}
					}
				}
			}

			public List<ImModuleInfo> run(Connection connection, PmContext context) throws SQLException {
				return execute(connection, context);
			}
		};

		return (List<ImModuleInfo>) blockRunner.run(runnable);
	}

	/**
	 * Looks up one exact name and version pair and returns null when it is absent. The result is
	 * built from the arguments plus the selected ID and flags.
	 */
	public ImModuleInfo getModule(final String moduleName, final int moduleVersion) {
		IpmDbBlock runnable = new IpmDbBlock<ImModuleInfo>() {
			public ImModuleInfo execute(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				ResultSet rs = null;
				try {
					query = conn.prepareStatement(queries[queryModuleByNameAndVersionSql]);
					query.setString(1, moduleName);
					query.setInt(2, moduleVersion);
					rs = query.executeQuery();
					ImModuleInfo module = null;
					if (rs.next()) {
						long moduleId = rs.getLong(1);
						boolean enabled = rs.getBoolean(2);
				                boolean deployed = rs.getBoolean(3);
						module = new ImModuleInfo(moduleId, moduleName, moduleVersion, enabled, deployed);
					}
					return module;
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Exception ignore) {}
					}
					if (query != null) {
						try {
							query.close();
						} catch (Exception ignore) {}
					}
				}
			}

			public ImModuleInfo run(Connection connection, PmContext context) throws SQLException {
				return execute(connection, context);
			}
		};

		return (ImModuleInfo) blockRunner.run(runnable);
	}

	/**
	 * Sets ENABLED on one module row. An unknown id updates nothing and raises no error.
	 */
	public void enableModule(final long moduleId, final boolean enable) {
		IpmDbBlock runnable = new IpmDbBlock<Void>() {
			public Void execute(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;

				try {
					query = conn.prepareStatement(queries[updateModuleEnabledSql]);
					// The SET value is parameter 1 and the WHERE id is parameter 2, matching the
					// update statement.
					query.setBoolean(1, enable);
					query.setLong(2, moduleId);
					query.executeUpdate();
				} finally {
					if (query != null) {
						try {
							query.close();
						} catch (Exception ignore) {}
					}
				}

				return null;
			}

			public Void run(Connection connection, PmContext context) throws SQLException {
				return execute(connection, context);
			}
		};

		blockRunner.run(runnable);
	}

	/**
	 * Sets IS_DEPLOYED on one module row, using the same binding order as enableModule.
	 */
	public void deployed(final long moduleId, final boolean deployed) {
		IpmDbBlock runnable = new IpmDbBlock<Void>() {
			public Void execute(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				try {
					query = conn.prepareStatement(queries[updateModuleDeployedSql]);
					query.setBoolean(1, deployed);
					query.setLong(2, moduleId);
					query.executeUpdate();
				} finally {
					if (query != null) {
						try {
							query.close();
						} catch (Exception ignore) {}
					}
				}

				return null;
			}

			public Void run(Connection connection, PmContext context) throws SQLException {
				return execute(connection, context);
			}
		};

		blockRunner.run(runnable);
	}

	/**
	 * Reads BIN_ENC for one module and turns it back into an object through PmDbLobUtil, then
	 * casts it to IpmCompiledModule. No row yields null instead of an exception, so
	 * loadCompiledModule only falls back to JSON when something throws.
	 */
	private IpmCompiledModule loadModuleBlob(PmContext context, final long moduleId) {
		IpmDbBlock runnable = new IpmDbBlock<IpmCompiledModule>() {
			public IpmCompiledModule execute(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				ResultSet rs = null;
				IpmCompiledModule module = null;
				try {
					query = conn.prepareStatement(queries[queryModuleBinarySql]);
					query.setLong(1, moduleId);
					rs = query.executeQuery();
					if (rs.next()) {
						Blob defBlob = rs.getBlob(1);
						module = (IpmCompiledModule) PmDbLobUtil.getBlobAsObject(context, defBlob);
					}
					return module;
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Exception ignore) {}
					}
					if (query != null) {
						try {
							query.close();
						} catch (Exception ignore) {}
					}
				}
			}

			public IpmCompiledModule run(Connection connection, PmContext context) throws SQLException {
				return execute(connection, context);
			}
		};

		return (IpmCompiledModule) blockRunner.run(context, runnable);
	}

	/**
	 * Reads JSON_ENC for one module and rebuilds the module with IpmJsonSerializer. It returns
	 * null when the id has no row.
	 */
	private IpmCompiledModule loadModuleJson(PmContext context, final long moduleId) {
		IpmDbBlock runnable = new IpmDbBlock<IpmCompiledModule>() {
			public IpmCompiledModule execute(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				ResultSet rs = null;
				IpmCompiledModule module = null;
				try {
					query = conn.prepareStatement(queries[queryModuleJsonSql]);
					query.setLong(1, moduleId);
					rs = query.executeQuery();
					if (rs.next()) {
						Clob moduleClob = rs.getClob(1);
						String moduleJson = PmDbLobUtil.getClobAsString(moduleClob);
						module = IpmJsonSerializer.deserializeModule(context, moduleJson);
					}
					return module;
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Exception ignore) {}
					}
					if (query != null) {
						try {
							query.close();
						} catch (Exception ignore) {}
					}
				}
			}

			public IpmCompiledModule run(Connection connection, PmContext context) throws SQLException {
				return execute(connection, context);
			}
		};

		return (IpmCompiledModule) blockRunner.run(context, runnable);
	}

	/**
	 * Overwrites BIN_ENC for the module's row, which is located by the module's own primary id.
	 * The binary is produced from the context the runner passes to execute, because this method
	 * takes no context of its own.
	 */
	private void saveModuleBlob(final IpmCompiledModule module) {
		IpmDbBlock runnable = new IpmDbBlock<Void>() {
			public Void execute(Connection conn, PmContext context) throws SQLException {
				PreparedStatement qUpdateModule = null;

				try {
					Blob moduleBlob = PmDbLobUtil.createBlob(context, module);

					qUpdateModule = conn.prepareStatement(queries[updateModuleBinarySql]);
					// The BLOB is parameter 1 and the id is parameter 2, matching "set BIN_ENC = ?
					// where ID = ?".
					PmDbLobUtil.setBlob(qUpdateModule, 1, moduleBlob, dbType);
					qUpdateModule.setLong(2, module.getPrimaryId());

					qUpdateModule.executeUpdate();
				} finally {
					if (qUpdateModule != null)
						try {
							qUpdateModule.close();
						} catch (Exception ignored) {}
				}

				return null;
			}

			public Void run(Connection connection, PmContext context) throws SQLException {
				return execute(connection, context);
			}
		};

		blockRunner.run(runnable);
	}

	/**
	 * Process counterpart of loadModuleBlob: it reads PE_PROCESS_DEFINITION.BIN_ENC, returns null
	 * when no row is found, and lets conversion errors propagate to the fallback in
	 * loadCompiledProcess.
	 */
	private IpmCompiledProcess loadProcessBlob(PmContext context, final long processId) {
		IpmDbBlock runnable = new IpmDbBlock<IpmCompiledProcess>() {
			public IpmCompiledProcess execute(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				ResultSet rs = null;
				IpmCompiledProcess process = null;
				try {
					query = conn.prepareStatement(queries[queryProcessBinarySql]);
					query.setLong(1, processId);
					rs = query.executeQuery();
					if (rs.next()) {
						Blob defBlob = rs.getBlob(1);
						process = (IpmCompiledProcess) PmDbLobUtil.getBlobAsObject(context, defBlob);
					}
					return process;
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Exception ignore) {}
					}
					if (query != null) {
						try {
							query.close();
						} catch (Exception ignore) {}
					}
				}
			}

			public IpmCompiledProcess run(Connection connection, PmContext context) throws SQLException {
				return execute(connection, context);
			}
		};

		return (IpmCompiledProcess) blockRunner.run(context, runnable);
	}

	/**
	 * Process counterpart of loadModuleJson: it rebuilds the process from
	 * PE_PROCESS_DEFINITION.JSON_ENC, or returns null when no row is found.
	 */
	private IpmCompiledProcess loadProcessJson(PmContext context, final long processId) {
		IpmDbBlock runnable = new IpmDbBlock<IpmCompiledProcess>() {
			public IpmCompiledProcess execute(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				ResultSet rs = null;
				IpmCompiledProcess process = null;
				try {
					query = conn.prepareStatement(queries[queryProcessJsonSql]);
					query.setLong(1, processId);
					rs = query.executeQuery();
					if (rs.next()) {
						Clob defBlob = rs.getClob(1);
						String procJson = PmDbLobUtil.getClobAsString(defBlob);
						process = IpmJsonSerializer.deserializeProcess(context, procJson);
					}
					return process;
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Exception ignore) {}
					}
					if (query != null) {
						try {
							query.close();
						} catch (Exception ignore) {}
					}
				}
			}

			public IpmCompiledProcess run(Connection connection, PmContext context) throws SQLException {
				return execute(connection, context);
			}
		};

		return (IpmCompiledProcess) blockRunner.run(context, runnable);
	}

	/**
	 * Rewrites PE_PROCESS_DEFINITION.BIN_ENC for the process's primary id, binding the BLOB first
	 * and the id second.
	 */
	private void saveProcessBlob(final IpmCompiledProcess process) {
		IpmDbBlock runnable = new IpmDbBlock<Void>() {
			public Void execute(Connection conn, PmContext context) throws SQLException {
				PreparedStatement qUpdateDefinition = null;

				try {
					Blob defBlob = PmDbLobUtil.createBlob(context, process);

					qUpdateDefinition = conn.prepareStatement(queries[updateProcessBinarySql]);
					PmDbLobUtil.setBlob(qUpdateDefinition, 1, defBlob, dbType);
					qUpdateDefinition.setLong(2, process.getPrimaryId());

					qUpdateDefinition.executeUpdate();
				} finally {
					if (qUpdateDefinition != null)
						try {
							qUpdateDefinition.close();
						} catch (Exception ignored) {}
				}

				return null;
			}

			public Void run(Connection connection, PmContext context) throws SQLException {
				return execute(connection, context);
			}
		};

		blockRunner.run(runnable);
	}

	/**
	 * Fills every slot with its SQL text. The order of the ? markers in each statement fixes the
	 * parameter indices that the methods above bind, and the order of the select columns fixes the
	 * indices they read.
	 */
	private static String[] buildQueries(PmDbType dbType) {
		String[] queries = new String[queryCount];

		queries[queryModuleByIdSql] = "select NAME, VERSION, ENABLED, IS_DEPLOYED from PE_MODULE where ID = ?";
		
		queries[queryModuleByNameAndVersionSql] = "select ID, ENABLED, IS_DEPLOYED from PE_MODULE where NAME = ? and VERSION = ?";

		queries[queryAllModulesSql] = "select ID, NAME, VERSION, ENABLED, IS_DEPLOYED from PE_MODULE";

		queries[queryModulesByNameSql] = "select ID, VERSION, ENABLED, IS_DEPLOYED from PE_MODULE where NAME = ?";
		
		// The correlated subquery finds the highest VERSION for the outer row's NAME, so only that
		// name's newest row matches.
		queries[queryLatestModuleByNameSql] = "select m.ID, m.VERSION, m.ENABLED, m.IS_DEPLOYED from PE_MODULE m where NAME = ? and VERSION = " + 
				"(select max(VERSION) from PE_MODULE where NAME = m.NAME )";
	
		// The derived table groups by NAME to get each name's maximum version, as mv. Joining back
		// on both name and version keeps only the full rows holding those maxima.
		queries[queryLatestModuleVersionsSql] = "select m.ID, m.NAME, m.VERSION, m.ENABLED, m.IS_DEPLOYED FROM PE_MODULE m " +
				"join (select m1.NAME, MAX(m1.VERSION) as mv from PE_MODULE m1 group by m1.NAME) m2 on m.NAME = m2.NAME and m.VERSION = mv";
		
		queries[updateModuleEnabledSql] = "update PE_MODULE set ENABLED = ? where ID = ?";
		queries[updateModuleDeployedSql] = "update PE_MODULE set IS_DEPLOYED = ? where ID = ?";
		 
		// The column order here must match the seven bindings in storeModule.
		queries[insertModuleSql] = "insert into PE_MODULE" + " (ID, NAME, VERSION, ENABLED, IS_DEPLOYED, JSON_ENC, BIN_ENC)"
				+ " values (?,?,?,?,?,?,?)";

		// The column order here must match the five per-process bindings in storeModule.
		queries[insertProcessDefinitionSql] = "insert into PE_PROCESS_DEFINITION" + " (ID, MODULE_ID, NAME, JSON_ENC, BIN_ENC)"
				+ " values (?,?,?,?,?)";
		
		queries[queryModuleBinarySql] = "select BIN_ENC from PE_MODULE where ID = ?";
		
		queries[queryModuleJsonSql] = "select JSON_ENC from PE_MODULE where ID = ?";
		
		queries[updateModuleBinarySql] = "update PE_MODULE set BIN_ENC = ? where ID = ?";
		
		queries[queryProcessBinarySql] = "select BIN_ENC from PE_PROCESS_DEFINITION where ID = ?";
		
		queries[queryProcessJsonSql] = "select JSON_ENC from PE_PROCESS_DEFINITION where ID = ?";
				
		queries[updateProcessBinarySql] = "update PE_PROCESS_DEFINITION set BIN_ENC = ? where ID = ?";
		
		queries[deleteModuleSql] = "delete from PE_MODULE where ID = ?";
		
		// Removes definitions by their owning module, the id that storeModule writes as MODULE_ID.
		queries[deleteProcessDefinitionsSql] = "delete from PE_PROCESS_DEFINITION where MODULE_ID = ?";
		
		// A constant is selected because moduleExists only checks whether a row exists.
		queries[moduleExistsSql] = "select 1 from PE_MODULE where ID = ?";
		
        queries[queryModuleDeployedSql] = "select IS_DEPLOYED from PE_MODULE where ID = ?";

		return queries;
	}
}
