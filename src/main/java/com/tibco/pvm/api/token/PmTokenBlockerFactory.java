/*
 * Builds PmTokenBlocker instances from one path starter control or from a list of them. The
 * private implementation reduces the starters to their shared definition id plus one (object space
 * code, primary id) pair per starter. isTokenBlocked asks the token whether its starter derives
 * from any stored pair. The starter controls and the execution mode are transient. After
 * deserialization, getBlockedPathStarters looks the controls up again through the context's object
 * finder. The execution mode is written and read by hand as a short code. Two blockers are equal
 * when they share a definition id and hold the same set of pairs.
 */
package com.tibco.pvm.api.token;

import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmObjectFinder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This factory provides mechanisms for creating a token blocker.
 */
public class PmTokenBlockerFactory
{
    /**
     * Definition id of a blocker built with no starters; all such blockers compare equal and hash
     * to -1.
     */
    public static final long NULL_DEFINITION_ID = -1L;

    private PmTokenBlockerFactory()
    {
    }

    /**
     * A null starter gives a blocker that blocks every token.
     */
    public static PmTokenBlocker newTokenBlocker(PmControl pathStarter)
    {
        return new PmTokenBlockerImpl(pathStarter);
    }

    /**
     * A null or empty list gives a blocker that blocks every token. Otherwise the list is kept as
     * given, and IllegalArgumentException is thrown if any starter is an instance or the starters'
     * owner ids differ.
     */
    public static PmTokenBlocker newTokenBlockerFromList(List<PmControl> pathStarters)
    {
        return new PmTokenBlockerImpl(pathStarters);
    }

    //-----------------------------------------------------------------------------------
    //
    //  Private implementation
    //
    //-----------------------------------------------------------------------------------

    private static class IdHolder
        implements Serializable
    {
        private static final long serialVersionUID = 1L;

        /**
         * Held as the object space's short code; getObjectSpace maps it back through
         * PmObjectSpace.fromCode.
         */
        final short objectSpaceId;
        final long primaryId;

        private IdHolder(PmObjectSpace objectSpace, long primaryId)
        {
            this.objectSpaceId = objectSpace.toCode();
            this.primaryId = primaryId;
        }

        public PmObjectSpace getObjectSpace()
        {
            return PmObjectSpace.fromCode(this.objectSpaceId);
        }
    }

    private static class PmTokenBlockerImpl
        implements PmTokenBlocker, Serializable
    {
        private static final long serialVersionUID = 1L;

        /**
         * Null after deserialization until getBlockedPathStarters rebuilds it from
         * m_starterIdHolders.
         */
        private transient List<PmControl> m_starters;
        /**
         * Rebuilt by readObject from the short code that writeObject appends.
         */
        private transient PmExecMode m_execMode;
        /**
         * Stays NULL_DEFINITION_ID when no starters were given, which marks a blocker that blocks
         * everything.
         */
        private long m_definitionId = NULL_DEFINITION_ID;
        /**
         * Null means no starters, and isTokenBlocked then returns true for every token.
         */
        private IdHolder[] m_starterIdHolders;

        private PmTokenBlockerImpl(PmControl starter)
        {
            if (starter != null)
            {
                List<PmControl> starters = new ArrayList<PmControl>(1);
                starters.add(starter);

                setStarters(starters);
            }
        }

        private PmTokenBlockerImpl(List<PmControl> starters)
        {
            if (starters != null && !starters.isEmpty())
            {
                setStarters(starters);
            }
        }

        private void setStarters(List<PmControl> starters)
        {
            m_starters = starters;
            m_starterIdHolders = new IdHolder[starters.size()];

            // Verify that all the path starters belong to the same definition.
            PmWuId firstId = starters.get(0).getId();
            // The first starter's owner id is the reference; the loop checks every starter, the
            // first included, against it.
            m_definitionId = firstId.getOwnerId();
            m_execMode = firstId.getExecMode();

            for (int i = 0; i < m_starterIdHolders.length; i++)
            {
                PmWuId starterId = starters.get(i).getId();

                // Starters must be definition-level ids with one owner id; with owner ids 7, 7, 9
                // the check fails at index 2.
                if (starterId.isInstance() || m_definitionId != starterId.getOwnerId())
                {
                    throw new IllegalArgumentException("All starters must belong to the " +
                            "same definition");
                }

                m_starterIdHolders[i] = new IdHolder(starterId.getObjectSpace(),
                        starterId.getPrimaryId());
            }
        }

        @Override
        public boolean isTokenBlocked(PmToken token)
        {
            if (m_starterIdHolders == null)
            {
                return true;  // Empty/null path starter list => all tokens are blocked.
            }
            else
            {
                return isBlockedBy(token);
            }
        }

        @Override
        public List<PmControl> getBlockedPathStarters(PmContext context)
        {
            PmObjectFinder finder = context.getObjectFinder();

            // Rebuilds the list only when it was lost to deserialization and starters exist, then
            // caches it. For a blocker with no starters this returns null.
            if (m_starters == null && m_starterIdHolders != null)
            {
                m_starters = new ArrayList<PmControl>(m_starterIdHolders.length);

                for (IdHolder idHolder : m_starterIdHolders)
                {
                    PmControl starter;

                    // Every object space other than TASK is looked up as a link.
                    if (idHolder.getObjectSpace() == PmObjectSpace.TASK)
                    {
                        starter = finder.findTask(null, m_definitionId, idHolder.primaryId);
                    }
                    else
                    {
                        starter = finder.findLink(null, m_definitionId, idHolder.primaryId);
                    }

                    m_starters.add(starter);
                }
            }

            return m_starters;
        }

        /**
         * Returns true at the first pair the token's starter derives from, and false if there is
         * none.
         */
        private boolean isBlockedBy(PmToken token)
        {
            boolean isBlocked = false;

            for (IdHolder idHolder : m_starterIdHolders)
            {
                if (token.isStarterDerivedFrom(idHolder.getObjectSpace(), idHolder.primaryId))
                {
                    isBlocked = true;
                    break;
                }
            }

            return isBlocked;
        }

        @Override
        public int hashCode()
        {
            // Only the definition id is hashed, which stays consistent with equals because equal
            // blockers share that id.
            return (int)m_definitionId;
        }

        @Override
        public boolean equals(Object that)
        {
            boolean eq = false;

            if (that instanceof PmTokenBlockerImpl)
            {
                PmTokenBlockerImpl thatBlocker = (PmTokenBlockerImpl)that;

                // Blockers with different definition ids are never equal.
                if (this.m_definitionId == thatBlocker.m_definitionId)
                {
                    // If definitionId == NULL... match, this is a null blocker.
                    eq = true;

                    // Two blockers with no starters have no pairs to compare, so they are equal
                    // here.
                    if (this.m_definitionId == NULL_DEFINITION_ID)
                    {
                        return eq;
                    }

                    IdHolder[] thatIdHolders = thatBlocker.m_starterIdHolders;

                    // Checks that every starter here is present in the other blocker, and the
                    // reverse, so {A} does not equal {A,B} either way.
                    eq = containsAll(thatIdHolders, m_starterIdHolders)
                        && containsAll(m_starterIdHolders, thatIdHolders);
                }
            }

            return eq;
        }

        /**
         * Returns true when each candidate's space code and primary id appear among holders. Order
         * and repeats are ignored, so {A,A} and {A} contain each other. An empty candidates array
         * yields true.
         */
        private static boolean containsAll(IdHolder[] holders, IdHolder[] candidates)
        {
            for (IdHolder candidate : candidates)
            {
                boolean found = false;
                for (IdHolder holder : holders)
                {
                    if ((candidate.objectSpaceId == holder.objectSpaceId) &&
                        (candidate.primaryId == holder.primaryId))
                    {
                        found = true;
                        break;
                    }
                }

                if (!found)
                {
                    return false;
                }
            }

            return true;
        }

        private void writeObject(ObjectOutputStream out)
            throws IOException, ClassNotFoundException
        {
            // The default form carries the definition id and the id holders. The execution mode
            // follows as a short, or -1 when it is absent.
            out.defaultWriteObject();

            if (m_execMode != null)
            {
                out.writeShort(m_execMode.toCode());
            }
            else
            {
                out.writeShort(-1);
            }
        }

        private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException
        {
            in.defaultReadObject();

            // Must be read right after defaultReadObject to match the write order; -1 leaves
            // m_execMode null.
            int code = in.readShort();
            if (code != -1)
            {
                m_execMode = PmExecMode.fromCode(code);
            }
        }
    }
}
