/*
 * Tests salt stripping through the result's molecule, its ratio and its map of removed fragments,
 * which is keyed by canonical SMILES and holds counts. It covers the default patterns, a remover
 * with its own pattern list, the keep-last-fragment flag and an Indigo error.
 */
package org.bitbucket.taltato.indigoutils;

import static org.junit.Assert.assertEquals;

import com.ggasoftware.indigo.Indigo;
import com.ggasoftware.indigo.IndigoException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SaltRemoverTest {

    private final Indigo indigo = new Indigo();

    private final SaltRemover remover = new SaltRemover(indigo);

    /**
     * All three parts of the result must match, and the removed map must match exactly, counts
     * included.
     */
    private static void assertResult(String smiles, int ratio, Map<String, Integer> removed,
            FragmentRemovalResult result) {
        assertEquals(smiles, result.getMol().canonicalSmiles());
        assertEquals(ratio, result.getRatio());
        assertEquals(removed, result.getRemovedFragments());
    }

    @Test
    public void stripsDefaultSalts() {
        Map<String, Integer> removed = new HashMap<>();
        removed.put("[Na+]", 2);
        removed.put("[O-]S([O-])(=O)=O", 1);
        assertResult("CCCCO", 1, removed,
                remover.stripMol(indigo.loadMolecule("[Na+].[Na+].[O-]S(=O)(=O)[O-].CCCCO"), true));
    }

    @Test
    public void stripsOnlyOwnPatterns() {
        SaltRemover own = new SaltRemover(indigo, Arrays.asList("[Na]"));
        // The uncharged "[Na]" pattern still matches the "[Na+]" ion, and the map records it under
        // the charged SMILES.
        assertResult("CCCCO", 2, Map.of("[Na+]", 1),
                own.stripMol(indigo.loadMolecule("CCCCO.[Na+].[Cl-]"), false));
    }

    @Test
    public void keepsLastFragmentOnlyWhenAsked() {
        assertResult("[Na+]", 1, Map.of("[Cl-]", 1),
                remover.stripMol(indigo.loadMolecule("[Na+].[Cl-]"), true));

        FragmentRemovalResult all = remover.stripMol(indigo.loadMolecule("[Na+].[Cl-]"), false);
        // Passing false removes every fragment, leaving an empty molecule with ratio 0.
        assertResult("", 0, Map.of("[Cl-]", 1, "[Na+]", 1), all);
        assertEquals(0, all.getMol().countAtoms());
    }

    @Test(expected = IndigoException.class)
    public void throwsOnBadValenceLeftAfterRemoval() {
        // The central carbon has six bonds, and the call must raise IndigoException instead of
        // returning.
        remover.stripMol(indigo.loadMolecule("CC(C)(C)(C)(C)C.[Na+]"), true);
    }
}
