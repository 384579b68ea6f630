/*
 * Strips counter-ion and solvent-like components from a molecule by applying a list of query
 * patterns in order. Each pattern goes through SubstructureRemover.removeFragment, which drops
 * whole components that the pattern matches at equal atom count. The pattern list is either a
 * shared static default, built lazily on first use, or one given to the constructor; each instance
 * compiles it once into query molecules. stripMol threads the molecule through applyPattern
 * pattern by pattern and gathers removed SMILES in one map. It then checks the valence of a
 * stripped result and returns the first remaining component, with the component count as its
 * ratio.
 */
package org.bitbucket.taltato.indigoutils;

import com.ggasoftware.indigo.Indigo;
import com.ggasoftware.indigo.IndigoException;
import com.ggasoftware.indigo.IndigoObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class SaltRemover {

    private static final XLogger logger = XLoggerFactory.getXLogger("SaltRemover");

    /**
     * Shared by all instances and filled only once by initializeSalts. It stays null until the
     * first default construction or getDefaultSalts call.
     */
    private static List<String> defaultSaltPatterns;

    private final SubstructureRemover subStructRemover;

    /**
     * Query molecules compiled from the pattern strings, kept in pattern order because stripMol
     * applies them in that order.
     */
    private final List<IndigoObject> salts;

    public SaltRemover(Indigo indigo) {

        this.subStructRemover = new SubstructureRemover(indigo);
        this.salts = new ArrayList<>();

        // Must run before the loop below, which reads the static list.
        initializeSalts();

        for (String pattern : defaultSaltPatterns) {
            IndigoObject salt = indigo.loadQueryMolecule(pattern);
            salts.add(salt);
        }
    }

    /**
     * Uses only the given patterns; the default list is neither built nor added.
     */
    public SaltRemover(Indigo indigo, List<String> saltPatterns) {
        this.subStructRemover = new SubstructureRemover(indigo);
        this.salts = new ArrayList<>();

        for (String pattern : saltPatterns) {
            IndigoObject salt = indigo.loadQueryMolecule(pattern);
            salts.add(salt);
        }
    }
    
    private static void initializeSalts() {
        if (defaultSaltPatterns == null) {
            logger.debug("Initializing Salt Patterns...");
            // CAUTION: order for these patterns is important 
            defaultSaltPatterns = new ArrayList<>();
            // Single-atom patterns come first, so a lone halide or metal component is removed
            // before the larger acid patterns are tried. With keepLastFragment, stripMol stops as
            // soon as one component is left, so list order decides which fragment survives.
            defaultSaltPatterns.add("[Cl,Br,I]");
            defaultSaltPatterns.add("[Li,Na,K,Ca,Mg]");
            defaultSaltPatterns.add("[O,N]");
            defaultSaltPatterns.add("[N](=O)(O)O"); // Nitric Acid
            defaultSaltPatterns.add("[P](=O)(O)(O)O"); // Phosphoric Acid
            defaultSaltPatterns.add("[P](F)(F)(F)(F)(F)F"); // Hexafluorophosphoric acid, salt
            defaultSaltPatterns.add("[S](=O)(=O)(O)O"); // Sulfuric Acid
            defaultSaltPatterns.add("[CH3][S](=O)(=O)(O)"); // mesylate
            defaultSaltPatterns.add("c1cc([CH3])ccc1[S](=O)(=O)(O)"); // Tosylate
            defaultSaltPatterns.add("[CH3]C(=O)O");
            defaultSaltPatterns.add("FC(F)(F)C(=O)O");
            defaultSaltPatterns.add("OC(=O)C=CC(=O)O");
            defaultSaltPatterns.add("OC(=O)C(=O)O");
            defaultSaltPatterns.add("OC(=O)C(O)C(O)C(=O)O");
            defaultSaltPatterns.add("C1CCCCC1[NH]C1CCCCC1"); // dicyclohexylamine
        }
    }

    public static List<String> getDefaultSalts() {
        initializeSalts();
        // Returns a copy, so callers cannot change the shared list that the default constructor
        // reads.
        return new ArrayList<>(defaultSaltPatterns);
    }
    
    public FragmentRemovalResult stripMol(IndigoObject mol, boolean keepLastFragment) {
        logger.entry(mol, keepLastFragment);

        HashMap<String, Integer> removedFragments = new HashMap<>();

        // A molecule with at most one component is returned as is, with ratio 1 and no removed
        // fragments, without trying any pattern.
        if (keepLastFragment && mol.countComponents() <= 1) {
            FragmentRemovalResult result = new FragmentRemovalResult(mol, removedFragments);
            logger.exit(result);
            return result;
        }

        boolean modified = false;
        for (IndigoObject salt : salts) {
            IndigoObject tempMol = applyPattern(mol, salt, removedFragments, keepLastFragment);
            // Only a result that lost atoms counts as a modification (applyPattern returns a copy
            // even when nothing matched); the next pattern runs on that result.
            if (tempMol.countAtoms() == mol.countAtoms()) {
                continue;
            } else {
                mol = tempMol;
                modified = true;
                
                // Stops once one component remains, so later patterns never get the chance to
                // remove the last fragment.
                if (keepLastFragment && mol.countComponents() <= 1) {
                    break;
                }
            }
        }

        // salts have been removed from molecule
        if (modified && mol.countAtoms() > 0) {
            // Each check returns an empty string when it finds no problem. Any text from either
            // check becomes the exception message, the two joined by a space.
            String valence = mol.checkBadValence();
            String ambiguousH = mol.checkAmbiguousH();

            if (!valence.isEmpty() || !ambiguousH.isEmpty()) {
                String message = valence;
                message = ambiguousH.isEmpty() ? message : message + " " + ambiguousH;
                throw new IndigoException(mol, message);
            }
        }
        
        // Counts the components left after stripping. For example, a molecule left with two
        // components gives ratio 2, and only the first component is returned.
        int ratio = mol.countComponents();
        IndigoObject mainComponent;
        // An emptied molecule has no component 0 to take, so the empty molecule itself is
        // returned, with its count below 1 as the ratio.
        if(ratio < 1) {
            mainComponent = mol;
        } else {
            mainComponent = mol.component(0).clone();
        }

        FragmentRemovalResult result = new FragmentRemovalResult(mainComponent, ratio, removedFragments);
        logger.exit(result);
        return result;
    }

    
    /**
     * Removes fragments matching the given salt pattern from the molecule.
     * 
     * @param keepLastFragment when true then if we got to stripping the last fragment
     * then return the original molecule 
     */
    private IndigoObject applyPattern(IndigoObject mol, IndigoObject salt,
            HashMap<String, Integer> removedFragments, boolean keepLastFragment) {
        logger.entry(mol, salt, removedFragments, keepLastFragment);

        int nrOfAtoms = mol.countAtoms();

        // An empty molecule has nothing to match, so it is returned unchanged.
        if (nrOfAtoms == 0) {
            // molecule contains no atoms. 
            return mol;
        }

        // When nothing matches, removeFragment hands back this clone with the same atom count,
        // which stripMol treats as no change.
        IndigoObject molClone = mol.clone();

        FragmentRemovalResult removalResult = subStructRemover.removeFragment(molClone, salt);
        IndigoObject result = removalResult.getMol();
        
        // With keepLastFragment, a pattern that would remove every atom is rejected: the input
        // molecule is returned and this pattern's removals are not recorded.
        if(keepLastFragment && result.countAtoms() == 0) {
            //do not return salt or we will have lost our molecule
            logger.exit(mol);
            return mol;
        }
        
        // putAll replaces entries, so a SMILES already recorded by an earlier pattern takes this
        // pattern's count.
        removedFragments.putAll(removalResult.getRemovedFragments());

        logger.debug("Removed salt from {}.", mol.canonicalSmiles());
        
        logger.exit(result);
        return result;
    }
    
}
