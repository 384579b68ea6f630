/*
 * Replaces occurrences of a query pattern in a molecule with a replacement structure and returns
 * every distinct valid product. performReplacement handles one round: for each match it builds one
 * or two candidates by bonding the replacement to the outside neighbours of the lowest- and
 * highest-indexed matched atoms, then deleting the matched atoms. It drops candidates that report
 * bad valence or ambiguous hydrogens. performReplaceAll repeats this on every product until the
 * pattern no longer matches, bounded by a depth limit. Results are keyed by canonical SMILES in
 * TreeMaps, so duplicates collapse and the public methods return them in SMILES string order.
 */
package org.bitbucket.taltato.indigoutils;

import com.ggasoftware.indigo.Indigo;
import com.ggasoftware.indigo.IndigoException;
import com.ggasoftware.indigo.IndigoObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bitbucket.taltato.indigoutils.exception.ReplaceAllDepthExceedException;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class SubstructureReplacer {
    
    // default maximum recursion depth for replace-all
    private static final int REPLACE_ALL_DEPTH_THRESHOLD = 5;
    /**
     * Formatted with whatever depth limit was passed in, which is not always the default.
     */
    private static final String THRESHOLD_EXCEEDED_MESSAGE = "Invalid replace-all pattern." +
                "Could not replace all occurences after %s iterations.";
    
    private static final XLogger logger = XLoggerFactory.getXLogger("SubstructureReplacer");

    private final Indigo indigo;

    public SubstructureReplacer(Indigo indigo) {
        this.indigo = indigo;
    }
    
    public List<IndigoObject> replaceAll(IndigoObject mol, IndigoObject pattern, IndigoObject replacement) {
        logger.entry(mol, pattern, replacement);
        
        // Starts at depth 0. With the default limit of 5, at most five successive replacements
        // complete on any path; a product still needing a sixth makes the depth-6 call throw.
        TreeMap<String, IndigoObject> molecules = performReplaceAll(mol, pattern, replacement, REPLACE_ALL_DEPTH_THRESHOLD, 0);
        
        ArrayList<IndigoObject> results = new ArrayList<>(molecules.values());
        
        logger.exit(results);
        
        return results;
    }
    
    public List<IndigoObject> replaceAll(IndigoObject mol, IndigoObject pattern, IndigoObject replacement, int maxDepth) {
        logger.entry(mol, pattern, replacement, maxDepth);
        
        // Works like the default overload but with a caller-chosen limit. A negative limit throws
        // at once, because depth 0 already exceeds it.
        TreeMap<String, IndigoObject> molecules = performReplaceAll(mol, pattern, replacement, maxDepth, 0);

        
        ArrayList<IndigoObject> results = new ArrayList<>(molecules.values());
        
        logger.exit(results);
        
        return results;
    }
    
    public List<IndigoObject> replaceSubstructure(IndigoObject mol, IndigoObject pattern, IndigoObject replacement) {
        logger.entry(mol, pattern, replacement);
        
        // Runs a single round only, so a molecule in which the pattern is not found gives an empty
        // list rather than the input.
        TreeMap<String, IndigoObject> molecules = performReplacement(mol, pattern, replacement);
        
        ArrayList<IndigoObject> results = new ArrayList<>(molecules.values());
        
        logger.exit(results);
        
        return results;
    }
    
    private TreeMap<String, IndigoObject> performReplaceAll(IndigoObject mol, IndigoObject pattern, IndigoObject replacement, int depthThreshold, int depth) {
        logger.entry(mol, pattern, replacement, depthThreshold, depth);

        // Checked before matching, so a call past the limit throws even if its molecule no longer
        // contains the pattern.
        if (depth > depthThreshold) {
            throw new ReplaceAllDepthExceedException(
                    String.format(THRESHOLD_EXCEEDED_MESSAGE, depthThreshold));
        }

        TreeMap<String, IndigoObject> molecules = new TreeMap<>();

        IndigoObject matcher = indigo.substructureMatcher(mol);

        String canSmiles = mol.canonicalSmiles();

        // A molecule without the pattern ends the recursion and is itself a result; an input that
        // never matched comes back as the same object.
        if (matcher.match(pattern) == null) {
            // no further pattern matches found
            molecules.put(canSmiles, mol);
            logger.debug("Added molecule to results: {}", canSmiles);
        } else {
            // pattern found in molecule
            logger.debug("Replace All Target SMILES: {}", canSmiles);

            TreeMap<String, IndigoObject> replaceResults = performReplacement(mol, pattern, replacement);
            
            // Each product of this round is expanded separately. If performReplacement drops every
            // candidate as invalid, this branch adds nothing and the matched molecule disappears
            // from the results.
            for (IndigoObject result : replaceResults.values()) {
                
                TreeMap<String, IndigoObject> replaceAllResults = performReplaceAll(result, pattern, replacement, depthThreshold, depth + 1);
                // Different paths reaching the same canonical SMILES overwrite each other, leaving
                // one entry.
                molecules.putAll(replaceAllResults);
            }
        }

        logger.exit(molecules);
        return molecules;
    }
    
    /**
     * Replaces all found occurences of substructure defined by query molecule 
     * pattern in the target molecule by substructure defined by query molecule replacement.<p>
     * <b>Caution:</b> This method is implemented in a very simple way and might not work on complex substructures or might
     * result in wrong sturctures/removals.
     * 
     * @param mol the molecule in which to find and replace the substructures.
     * @param pattern the substructure to be replaced defined inside the query molecule.
     * @param replacement the substructure definining new atoms/attachement points.
     * @return map of canonical SMILES to valid generated molecules; empty if pattern
     * wasn't found in molecule.
     */
    private TreeMap<String, IndigoObject> performReplacement(IndigoObject mol, IndigoObject pattern, IndigoObject replacement) {

        logger.entry(mol, pattern, replacement);
        
        //don't alter molecule object
        mol = mol.clone();

        TreeMap<String, IndigoObject> molecules = new TreeMap<>();

        IndigoObject matcher = indigo.substructureMatcher(mol);
        IndigoObject matches = matcher.iterateMatches(pattern);

        if (matches != null) {
            for (IndigoObject match : matches) {
                logger.debug("Found pattern in {}. Generating all possible replacements...", mol.canonicalSmiles());
                
                HashSet<Integer> atomIndices = new HashSet<>();
                // Starting values for finding the smallest and largest mapped target indices. The
                // outside bonds of these two atoms are the only ones moved onto the replacement.
                int minIndex = Integer.MAX_VALUE;
                int maxIndex = 0;

                for (IndigoObject queryAtom : pattern.iterateAtoms()) {
                    IndigoObject atom = match.mapAtom(queryAtom);
                    // Query atoms with no mapped target atom are skipped.
                    if (atom != null) {
                        int atomIndex = atom.index();
                        atomIndices.add(atomIndex);
                        
                        if (atomIndex < minIndex) {
                            minIndex = atomIndex;
                        }
                        if (atomIndex > maxIndex) {
                            maxIndex = atomIndex;
                        }
                    }
                }

                HashMap<Integer, Integer> startNeighbors = new HashMap<>();
                IndigoObject startAtom = mol.getAtom(minIndex);
                for (IndigoObject neighbor : startAtom.iterateNeighbors()) {
                    int atomIndex = neighbor.index();
                    
                    // Bonds to other matched atoms are skipped because those atoms are deleted.
                    // The map keys each outside neighbour index to its bond order.
                    if(!atomIndices.contains(atomIndex)) {
                        startNeighbors.put(atomIndex, neighbor.bond().bondOrder());
                    }
                }

                HashMap<Integer, Integer> endNeighbors = new HashMap<>();
                IndigoObject endAtom = mol.getAtom(maxIndex);
                for (IndigoObject neighbor : endAtom.iterateNeighbors()) {
                    int atomIndex = neighbor.index();
                    
                    if(!atomIndices.contains(atomIndex)) {
                        endNeighbors.put(neighbor.index(), neighbor.bond().bondOrder());
                    }
                }
                
                //Simplest way is to first attach new atoms/substructures to lowest index and then 
                //to highest index. 
                logger.debug("\tGenerating molecule for lowest with lowest mapping");
                // Each candidate starts from a fresh clone, so candidates of this match and of
                // other matches share no changes. merge returns the mapping from replacement atoms
                // to their copies.
                IndigoObject lowestWithLowest = mol.clone();
                IndigoObject mapping = lowestWithLowest.merge(replacement);
                // The outside neighbours of the lowest matched atom are bonded to replacement atom
                // 0.
                createBonds(lowestWithLowest, replacement, mapping, 0, startNeighbors);
                
                // number of replacement atoms without explicit hydrogens
                int replacementAtomCount = replacement.countAtoms()
                        - (replacement.countHydrogens() - replacement.countImplicitHydrogens());                
                // The highest matched atom's outside bonds go to the last replacement atom, or to
                // atom 0 when there is one heavy replacement atom. A match whose lowest and highest
                // index are the same atom already has every outside bond on replacement atom 0.
                if (minIndex != maxIndex) {
                    if (replacementAtomCount <= 1) {
                        // a neighbor of both ends is already bonded to replacement atom 0
                        endNeighbors.keySet().removeAll(startNeighbors.keySet());
                    }
                    // For example, take a three-atom replacement without explicit hydrogens and a
                    // match spanning target atoms 4 to 9. Atom 4's outside neighbours bond to
                    // replacement atom 0 and atom 9's to replacement atom 2.
                    createBonds(lowestWithLowest, replacement, mapping,
                            replacementAtomCount > 1 ? replacement.countAtoms()-1 : 0, endNeighbors);
                }
                // Matched atoms are deleted only after bonding, because the neighbour indices used
                // by createBonds refer to the molecule before removal.
                lowestWithLowest.removeAtoms(atomIndices);

                // canonicalSmiles can throw on a broken candidate, which is then skipped. An
                // exception from a candidate that passes both checks is passed on.
                try {
                    String canSmiles = lowestWithLowest.canonicalSmiles();
                    molecules.put(canSmiles, lowestWithLowest);
                    logger.debug("\tLowest with Lowest molecule generated: {}", canSmiles);
                } catch (IndigoException ex) {
                    // only rethrow if the molecule has no bad valence or ambiguous H
                    if(isValidMolecule(lowestWithLowest)) {
                        throw ex;
                    }
                }
                // The reversed attachment differs only when the replacement has more than one
                // heavy atom. The lowest atom's neighbours then go to the last replacement atom
                // and the highest atom's to atom 0.
                if (replacementAtomCount > 1) {
                    logger.debug("\tGenerating molecule for lowest with highest mapping");
                    IndigoObject lowestWithHighest =  mol.clone();
                    IndigoObject mapping2 = lowestWithHighest.merge(replacement);
                    createBonds(lowestWithHighest, replacement, mapping2, replacement.countAtoms()-1, startNeighbors);
                    if (minIndex != maxIndex) {
                        createBonds(lowestWithHighest, replacement, mapping2, 0, endNeighbors);
                    }
                    lowestWithHighest.removeAtoms(atomIndices);
                    
                    try {
                        String canSmiles = lowestWithHighest.canonicalSmiles();
                        molecules.put(canSmiles, lowestWithHighest);
                        logger.debug("\tLowest with Highest molecule generated: {}", canSmiles);
                    } catch (IndigoException ex) {
                        // only rethrow if the molecule has no bad valence or ambiguous H
                        if(isValidMolecule(lowestWithHighest)) {
                            throw ex;
                        }
                    }
                }
            }
        }

        // Candidates whose SMILES was computed are still checked here, so only molecules with
        // empty valence and ambiguous-H reports are returned.
        removeInvalidResults(molecules);

        logger.exit(molecules);
        return molecules;
    }

    private void createBonds(IndigoObject mol, IndigoObject replacement, IndigoObject mapping, 
            int replacementAtomIndex, HashMap<Integer, Integer> neighbors) {
        logger.entry(mol, replacement, mapping, replacementAtomIndex, neighbors);
        
        // Each neighbour gets a new bond of its recorded order from the copy of the chosen
        // replacement atom in mol; an empty map adds no bonds.
        for (Map.Entry<Integer, Integer> neighbor : neighbors.entrySet()) {
            int atomIndex = neighbor.getKey();
            int bondOrder = neighbor.getValue();

            IndigoObject replacementAtom = mapping.mapAtom(replacement.getAtom(replacementAtomIndex));
            replacementAtom.addBond(mol.getAtom(atomIndex), bondOrder);
        }

        logger.exit();
    }

    private void removeInvalidResults(Map<String, IndigoObject> molecules) {
        logger.entry(molecules);
        
        // Entries are removed through the iterator so they can be dropped while walking the map.
        Iterator<Map.Entry<String, IndigoObject>> iterator = molecules.entrySet().iterator();

        while (iterator.hasNext()) {
            IndigoObject mol = iterator.next().getValue();
            
            if (!isValidMolecule(mol)) {
                iterator.remove();
            }
        }
        
        logger.exit();
    }
    
    private boolean isValidMolecule(IndigoObject mol) {
        logger.entry(mol);
        
        // Both Indigo checks return an empty string when they find nothing; any text in either
        // marks the molecule invalid.
        String valence = mol.checkBadValence();
        String ambiguousH = mol.checkAmbiguousH();

        if (!valence.isEmpty() || !ambiguousH.isEmpty()) {
            logger.exit(false);
            return false;
        }
        
        logger.exit(true);
        return true;
    }

}
