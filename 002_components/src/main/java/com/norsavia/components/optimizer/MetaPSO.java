/*
 * Tunes the settings of an inner particle swarm optimizer by running an outer swarm over them. The
 * outer Swarm is handed this object, and its getCost override scores a settings vector by running
 * inner optimizations of each enabled model in worker threads, then summing the weighted
 * worst-case costs. Workers borrow models from a shared pool and hand them back in finally blocks,
 * so a failed run does not shrink the pool. A second path optimizes one model under objective
 * weights and collects the cost vectors in a synchronized list, which getParetoFront then prunes
 * and sorts. A third path only times repeated model consultations.
 */
package com.norsavia.components.optimizer;

import com.norsavia.models.IModel;
import com.norsavia.optimizers.pso.PSOSettings;
import com.norsavia.optimizers.pso.ParetoMember;
import com.norsavia.optimizers.pso.Particle;
import com.norsavia.optimizers.pso.Swarm;
import com.norsavia.utils.DoubleMath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Does a PSO meta-optimization on the models' PSO settings
 */
public class MetaPSO extends MOPSOParameterOpt
{
    /**
     * Picks the path run takes: "pso", "front" or "test". Any other value only prints a message.
     */
    String mode = "pso";
    /**
     * Outer swarm created in optimizePSO. getCost reads its best fitness and position for logging,
     * so getCost needs optimizePSO to have built it first.
     */
    Swarm swarm;
    double weightMult;
    double minWeight;
    /**
     * Cost vectors added by front workers. The constructor wraps the list as synchronized, and
     * getParetoFront prunes it in place after all workers have ended.
     */
    List<ParetoMember> front;
    /**
     * One multiplier per model, indexed like modelNames in getCost. For example, a cost of 0.2
     * from the fourth model adds 0.6 to the total.
     */
    double[] modelCostWeights = new double[]
        {1,1,1,3,1}; // multiply costs by
    /**
     * Last array passed to getCost. It is compared by reference, so eval counts only a new array
     * object, not a repeat call with the same array.
     */
    double[] lastX;
    public MetaPSO()
    {
        front = Collections.synchronizedList(new ArrayList<>());
    }
    
    public static void main(String[] args)
    {
        MetaPSO test = new MetaPSO();
        test.run();
    }
    
    @Override
    public void run()
    {
        try 
        {
            initLog();
            if (mode.equals("pso"))
                optimizePSO();
            else if (mode.equals("front"))
                findFront();
            else if (mode.equals("test"))
                test();
            else
                System.out.println("unknown mode");
        } 
        catch (Exception ex) 
        {
            System.err.println("error running MOPSOTest: " + ex.getMessage());
            ex.printStackTrace(System.err);
        }
    }
    
    private void test()
    {
        try
        {
            // Two pool threads share five timing tasks. The executor calls each TestThread's run
            // method itself rather than starting it as a separate thread.
            poolSize = 2;
            innerMaxEvals = 5000;
            int totalRuns = 5;
        
            String modelName = this.loadFirstModel();
            ExecutorService executor = Executors.newFixedThreadPool(poolSize);
            long start = System.currentTimeMillis();
            int c = 0;
        
            while (c++ < totalRuns) 
            { // run specified number of trials
                Thread worker = new TestThread(modelName);
                executor.execute(worker); 
            }

            executor.shutdown();
            // Blocks with no practical limit until every queued task has ended, so the printed
            // total covers all runs.
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);

            double timeElapsed = (System.currentTimeMillis()-start)/1000.0;
            System.out.println("total runtime: " + timeElapsed + " sec");
        }
        catch(InterruptedException ex)
        {
            System.err.println("exception " + ex.getMessage());
            ex.printStackTrace(System.err);
        }
    }
    
    private class TestThread extends Thread
    {
        OptimizationContext ctx;
        double cost;
        String modelName;
        IModel myModel;
        
        public TestThread(String modelName)
        {
            this.modelName = modelName;
        }
        
        @Override
        public void run()
        {
            // Borrows a model from the pool. Every consult below uses the same initial values, so
            // the loop measures only consult speed.
            myModel = getModel(modelName);
            
            long start = System.currentTimeMillis();
            for (int i = 0; i < innerMaxEvals; i++)
            {
                try
                {
                    myModel.consult(initVals.get(modelName), null);
                }
                catch (Exception ex)
                {
                    System.err.println("exception consulting model: " + ex.getMessage());
                    ex.printStackTrace(System.err);
                }
            }
            double timeElapsed = (System.currentTimeMillis()-start)/1000.0;
            System.out.println("consult time: " + timeElapsed + " sec");
            
            // Hands the model back so other workers can borrow it again.
            returnModel(modelName, myModel);
        }
    }
    
    private void findFront()
    {
        try
        {
            poolSize = 1;
            numExtraChecks = 1;
            innerPopSize = 100;
            innerMaxEvals = 1000;
            weightMult = 0.9;
            minWeight = 0.000001;
            
            maxVel = 0.4;
            cV = -0.15; // variance coeff
            cP = 0.5; // historical best direction coeff
            cG = 2.7; // global best direction coeff
            String modelName = this.loadFirstModel();
            System.out.println("finding front with model " + modelName);
            
            ExecutorService executor = Executors.newFixedThreadPool(poolSize);
            long start = System.currentTimeMillis();
            // Objective weights given to the single front worker started below.
            double w1 = 1; // weight on first objective, w2 on second obj
            double w2 = 1;
            int ct = 0;
        
            ++ct;
            Thread worker = new OptimizeFrontThread(modelName, w1, w2);
            executor.execute(worker);
            w2 *= weightMult;
            w1 = 1;

            executor.shutdown();
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);

            // Runs only after awaitTermination returns, so pruning sees every cost vector the
            // workers added.
            this.getParetoFront();
            
            for (ParetoMember mem : front)
            {
                // Prints each member's costs tab separated; for example, [0.5, 1.2] becomes 0.5
                // and 1.2 divided by a tab.
                System.out.println(Arrays.toString(mem.getCosts()).replace("[", "")
                                                                  .replace("]", "")
                                                                  .replace(", ", "\t"));
            }
            
            double timeElapsed = (System.currentTimeMillis()-start)/1000.0;
            System.out.println("run complete in " + timeElapsed + " sec");
            System.out.println(ct + "*numTrials total evals");
        }
        catch (Exception ex) 
        {
            System.err.println("error doing meta-opt: " + ex.getMessage());
            ex.printStackTrace(System.err);
        }
    }
    
    private class OptimizeFrontThread extends Thread
    {
        double w1, w2; // weights
        OptimizationContext ctx;
        double cost;
        String modelName;
        IModel myModel;
        
        public OptimizeFrontThread(String modelName, double w1, double w2)
        {
            this.modelName = modelName;
            this.w1 = w1;
            this.w2 = w2;
        }
        
        @Override
        public void run()
        {
            // Takes the first model straight out of this model's list rather than through
            // getModel. The finally block adds it back whether or not optimization succeeds.
            myModel = allModels.get(modelName).get(0);
            allModels.get(modelName).remove(0);
            
            ctx = new OptimizationContext(myModel, 
                                          fixedVals.get(modelName), 
                                          initVals.get(modelName), 
                                          myModel.getInputMins(), 
                                          myModel.getInputMaxs(), 
                                          new double[myModel.getInputMins().length], 
                                          null, 
                                          getObjectiveTypes(modelName), 
                                          new double[getNumObjectives(modelName)], 
                                          new double[getNumObjectives(modelName)], 
                                          getWeights(modelName, w1, w2), 
                                          null, 
                                          new PSOSettings(innerPopSize, innerMaxEvals, maxVel, cV, cP, cG, swarmResetFactor, true, false, 0, 0), 
                                          false, 
                                          null);
        
            try
            { // try to optimize the model
                long start = System.currentTimeMillis();
                
                // Each pass reruns the same context, so numExtraChecks (1 in findFront) sets how
                // many points this worker adds to the front.
                for (int i = 0; i < numExtraChecks; i++)
                {
                    ctx.optimize();
                    double[] finalPos = ctx.getFinalInputValues(ctx.getSwarm().getBestPos());
                    double[] costs = myModel.consult(finalPos, null);
                    // Only the first two costs count as objectives here; for example, [3, 4, 7]
                    // becomes [3, 4, 0] before it is reported and stored.
                    for (int c = 2; c < costs.length; ++c)
                        costs[c] = 0; // reset non-main costs to 0 for this search
                    reportResults(finalPos, costs);
                    // Stores a copy cut to the model's objective count, so the stored vector is
                    // separate from costs.
                    addToFront(Arrays.copyOf(costs, getNumObjectives(modelName)));
                }
                
                System.out.println("thread finished in " + timeElapsed(start) + " sec");
            } 
            catch (Exception ex) 
            { // report that optimization of X could not be run
                System.err.println("error optimizing front: " + ex.getMessage());
                ex.printStackTrace(System.err);
            }
            finally
            { // make sure we always return the model back to the pool
                allModels.get(modelName).add(myModel);
            }
        }
        
        private synchronized void reportResults(double[] finalPos, double[] costs)
        {
            // Prints the weights, the context's final cost and the first two objective costs.
            System.out.println(w1 + " " + w2 + " cost " + ctx.getFinalCost() + ": " + Arrays.toString(Arrays.copyOf(costs, 2)));
        }
        
        public double getCost()
        {
            return cost;
        }
    }
    
    private void optimizePSO()
    {
        numExtraChecks = 5;
        // poolSize holds 5 while loadAllModels runs and 1 afterwards. That later value is the
        // number of inner threads getCost starts per model.
        poolSize = Math.max(numExtraChecks, 1);
        loadAllModels();
        poolSize = 1;
        metaPopSize = 50;
        metaMaxEvals = 2500;
        // eval starts at minus metaPopSize, so it reaches 0 after 50 calls to getCost with new
        // arrays.
        eval = -metaPopSize;
        
        innerPopSize = 200;
        innerMaxEvals = 10000;
        
        try 
        {
            PSOSettings settings = new PSOSettings(metaPopSize, metaMaxEvals, maxVel, cV, cP, cG, swarmResetFactor, true, false, 0, 0);
            settings.setExtraNewBestChecks(numExtraChecks);
            // The swarm receives this object; the getCost override below is what scores a settings
            // vector.
            swarm = new Swarm(this, initParams, settings, null, false);
          
            swarm.initialize();
            long start = System.currentTimeMillis();
            
            swarm.run();
            // Sorts the population before the loop prints each particle's fitness and position.
            swarm.sortPop();
            System.out.println("population:");
            for (Particle p : swarm.getPop())
                System.out.println("fitness " + p.getFit() + ": " + Arrays.toString(p.getX()));
            
            System.out.println("best cost " + swarm.getBestFit() + " for " + Arrays.toString(swarm.getBestPos()));
            
            double timeElapsed = (System.currentTimeMillis()-start)/1000.0;
            System.out.println("run complete in " + timeElapsed + " sec");
            
        } 
        catch (Exception ex) 
        {
            System.err.println("error doing meta-opt: " + ex.getMessage());
            ex.printStackTrace(System.err);
        }
    }

    @Override
    public double getCost(double[] x)
    {
        if (x != lastX)
            eval++;
        
        lastX = x;
        // Works on a copy so that writing index 7 does not change the array the swarm passed in.
        double[] myX = Arrays.copyOf(x, x.length);
        
        double finalCost = 0;
        for (int ime = 0; ime < this.maxEvalsList.length; ++ime)
        {
            // Index 7 becomes the inner max evals in PSOSettings. Each entry of maxEvalsList
            // therefore scores the same settings under a different budget, and finalCost sums over
            // all of them.
            myX[7] = this.maxEvalsList[ime];

            for (int im = 0; im < this.modelNames.length; im++)
            {
                if (this.useModels[im])
                {
                    long start = System.currentTimeMillis();
                    String modelName = modelNames[im];

                    // Starts all threads before joining any, so the inner runs for this model
                    // overlap. Each thread gets its own copy of myX.
                    OptimizePSOThread[] threads = new OptimizePSOThread[poolSize];
                    for (int i = 0; i < poolSize; ++i)
                    {
                        threads[i] = new OptimizePSOThread(modelName, myX);
                        threads[i].start();
                    }

                    try
                    {
                        for (OptimizePSOThread thread : threads)
                            thread.join();
                    }
                    catch (InterruptedException ex)
                    {
                        System.err.println("getCost interrupted");
                        ex.printStackTrace(System.err);
                    }

                    // Keeps the largest cost among the threads, which is the worst run. A failed
                    // thread reports positive infinity, so it makes this model's cost infinite.
                    // With one thread this is simply its cost.
                    double thisCost = Double.NEGATIVE_INFINITY;
                    double[] optVals = new double[0];
                    for (OptimizePSOThread thread : threads)
                    {
                        if (thread.getCost() > thisCost)
                        {
                            thisCost = thread.getCost();
                            optVals = thread.getOptVals();
                        }
                    }

                    // Adds this model's worst cost scaled by its weight. A model whose useModels
                    // flag is false adds nothing.
                    finalCost += thisCost*this.modelCostWeights[im];
                    double timeElapsed = (System.currentTimeMillis()-start)/1000.0;
                    System.out.println(modelName + " | " + timeElapsed + " sec | cost " + DoubleMath.Round(thisCost, 5) + " | optimized values " + Arrays.toString(DoubleMath.RoundArray(optVals, 5)) + " | params " + Arrays.toString(DoubleMath.RoundArray(myX, 5)));
                }
            }
        }
        System.out.println("eval " + eval + " |  cost " + DoubleMath.Round(finalCost, 5) + " best " + DoubleMath.Round(swarm.getBestFit(), 5) + " | "
                           + Arrays.toString(DoubleMath.RoundArray(myX, 5)));
        try
        {
        // Logs the swarm's best fitness and position so far, not the candidate just scored. A
        // write failure is only printed, and the cost is still returned.
        writer.write("eval " + eval + " best fitness " + DoubleMath.Round(swarm.getBestFit(), 5) + " | " + Arrays.toString(DoubleMath.RoundArray(swarm.getBestPos(), 5)));
        writer.newLine();
        writer.flush();
        } catch (Exception ex){System.err.println("error writing to log: " + ex.getMessage());ex.printStackTrace(System.err);}
        return finalCost;
    }
    
    private class OptimizePSOThread extends Thread
    {
        String modelName;
        IModel myModel;
        OptimizationContext ctx;
        double[] x, optVals;
        double cost;
        
        public OptimizePSOThread(String modelName, double[] x)
        {
            this.modelName = modelName;
            // Copies the vector so each thread keeps its own settings while the caller reuses myX.
            this.x = Arrays.copyOf(x, x.length);
        }
        
        @Override
        public void run()
        {
            myModel = getModel(modelName);
            
            try
            { // try to optimize the model            
                // Maps the settings vector onto PSOSettings. x[6] becomes the population size and
                // x[7] the max evals, both truncated to int. x[0] to x[3] fill the slots that
                // optimizePSO fills with maxVel, cV, cP and cG, and x[5] fills the
                // swarmResetFactor slot. Both objective weights are fixed at 1.
                ctx = new OptimizationContext(myModel, 
                                              fixedVals.get(modelName), 
                                              initVals.get(modelName), 
                                              myModel.getInputMins(), 
                                              myModel.getInputMaxs(), 
                                              new double[myModel.getInputMins().length], 
                                              null, 
                                              getObjectiveTypes(modelName), 
                                              new double[getNumObjectives(modelName)], 
                                              new double[getNumObjectives(modelName)], 
                                              getWeights(modelName, 1, 1), 
                                              null, 
                                              new PSOSettings((int)x[6], (int)x[7], x[0], x[1], x[2], x[3], x[5], true, false, 0, 0), 
                                              false, 
                                              null);

                ctx.optimize();
                double[] finalPos = ctx.getFinalInputValues(ctx.getSwarm().getBestPos());
                // Only after optimize returns normally are optVals and cost set from the run; on an
                // exception they become an empty array and positive infinity, the worst cost.
                this.optVals = myModel.consult(finalPos, null);
                cost = ctx.getFinalCost();
            } 
            catch (Exception ex) 
            { // report that optimization of X could not be run
                System.err.println("error optimizing front: " + ex.getMessage());
                ex.printStackTrace(System.err);
                cost = Double.POSITIVE_INFINITY;
                optVals = new double[0];
            }
            finally
            { // make sure we always return the model back to the pool
                returnModel(modelName, myModel);
            }
        }
        
        private synchronized void reportResults(double[] finalPos, double[] costs)
        {
            // Prints the thread's settings vector, the context's final cost and the first two
            // costs.
            System.out.println(Arrays.toString(x) + " cost " + ctx.getFinalCost() + ": " + Arrays.toString(Arrays.copyOf(costs, 2)));
        }
        
        public double getCost()
        {
            return cost;
        }
        
        public double[] getOptVals()
        {
            return optVals;
        }
    }
    
    /**
     * Synchronized on this MetaPSO, so adds from several front workers go through one monitor.
     * Each entry is stored with an empty position array.
     */
    public synchronized void addToFront(double[] costs)
    {
        front.add(new ParetoMember(costs, new double[0]));
    }
    
    public void getParetoFront()
    {
        // find and remove the dominated candidates and duplicates
        int ind = 0;
        // Dominated entries and duplicates are removed in place, so this count can shrink by the
        // end.
        System.out.println("initial front size " + front.size());
        
        // ind advances only when nothing was removed, because remove shifts the next entry into
        // slot ind.
        while (ind < front.size())
        {
            boolean removed = false;
            for (int i = 0; i < front.size(); ++i)
            {
                // Entry ind is dropped when checkDominates against another entry returns -1, or
                // when its first two costs equal that entry's. For two equal entries [1, 2], the
                // one met first as ind is removed, and the other survives because its partner is
                // gone.
                if (i != ind && (front.get(ind).checkDominates(front.get(i)) == -1 ||
                                 (front.get(ind).getCosts()[0] == front.get(i).getCosts()[0] && 
                                  front.get(ind).getCosts()[1] == front.get(i).getCosts()[1])))
                {
                    System.out.println("removing " + front.get(ind) + " due to " + front.get(i));
                    front.remove(ind);
                    removed = true;
                    break;
                }
            }
            
            if (!removed)
                ind++;
        }
        
        // Sort solutions by cost of first element in ascending order
        Comparator<ParetoMember> cmp = (ParetoMember a, ParetoMember b) -> 
        {
            // Orders members by first cost only, and ties return 0. Collections.sort is stable, so
            // tied members keep their order after pruning.
            if (a.getCosts()[0] < b.getCosts()[0])
                return -1;
            else if (a.getCosts()[0] > b.getCosts()[0])
                return 1;
            else
                return 0;
        };
        Collections.sort(front, cmp);
    }
}
