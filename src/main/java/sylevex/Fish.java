/*
 * Simulates schools of fish swimming in lake water around the player, shows them as world item
 * models, and lets shots and melee swings kill them. Each frame, tick loads species from the Lua
 * table `Fishing.fishes` and moves dead fish items up to the surface. On a 1.2 s clock it despawns
 * and spawns schools. It then rebuilds the threat list, applies attacks and steers every school
 * with boid rules, and publishes the live fish within draw range in the volatile `drawn` array.
 * inject later copies that array into a render frame and records each item's packed bend value for
 * bendOf. The schools list, the scratch arrays and the timers are static and shared, so tick and
 * its helpers must run in sequence, not in parallel.
 */
package sylevex;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.KahluaTableIterator;

import viewpoint.core.Frame;
import viewpoint.platform.LiveSettings;
import viewpoint.render.MousePick;

import zombie.Lua.LuaManager;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.inventory.InventoryItem;
import zombie.inventory.InventoryItemFactory;
import zombie.inventory.types.HandWeapon;
import zombie.iso.FishSchoolManager;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.Vector2;
import zombie.iso.objects.IsoWorldInventoryObject;
import zombie.world.moddata.GlobalModData;

/**
 * Holds only static state and methods; the private constructor keeps it from being instantiated.
 */
public final class Fish {
   private Fish() {
   }

   /**
    * One shared generator drives spawn points, species and size rolls, school sizes, timers and
    * swing hit chances.
    */
   private static final Random rnd = new Random();
   /**
    * amount, flip and roll are live-setting handles; while one is null, its reader falls back to
    * AMOUNT, YAW_STEPS or ROLL_STEPS.
    */
   private static boolean settingsTried;
   private static LiveSettings.Number amount;
   private static LiveSettings.Number flip;

   private static LiveSettings.Number roll;

   /**
    * Runs its body at most once: the first call sets the flag, and every later call returns at
    * once.
    */
   static void settings() {
      if (settingsTried) {
         return;
      } else {
         settingsTried = true;
      }
   }

   /**
    * Scales the school cap in spawn. A value at or below 0.001 makes tick clear all schools
    * instead of spawning.
    */
   static float amount() {
      return amount == null ? AMOUNT : amount.get();
   }

   /**
    * YAW_STEPS and ROLL_STEPS count quarter turns: yawOffset gives 90 × 2 = 180 degrees and
    * aliveRoll gives 90 × -1 = -90 degrees. SPAWN_MIN plus the 25-tile range in spawn reaches
    * SPAWN_MAX; DESPAWN squared is the 2704 used in despawn.
    */
   static final float AMOUNT = 3.0F;
   static final float YAW_STEPS = 2.0F;
   static final float ROLL_STEPS = -1.0F;
   static final int MAX_SCHOOLS = 14;
   static final float SPAWN_MIN = 9.0F;
   static final float SPAWN_MAX = 34.0F;
   static final float DESPAWN = 52.0F;
   static final float DRAW = 40.0F;
   /**
    * MARGIN keeps fish off the floor and below the surface. Under ice, ICE_GAP lowers the ceiling
    * by a further 0.15.
    */
   static final float MARGIN = 0.05F;
   static final float ICE_GAP = 0.15F;
   static final long SPAWN_EVERY_MS = 1200L;

   /**
    * One entry per usable Lua fish record. weight is the spawn roulette weight. lengths, weights
    * and sizes are parallel arrays, or null when the record has no size data. depthPref is a 0..1
    * fraction of the water column that prefZ measures up from the floor.
    */
   static final class Species {
      String type;
      boolean river;
      boolean lake;
      boolean predator;
      float minL;
      float maxL;
      float maxW;
      float weight;
      float[] lengths;
      float[] weights;
      String[] sizes;
      float depthPref;
   }

   /**
    * species stays null until a load succeeds, and speciesTry holds the time of the last attempt,
    * so failures are retried at most every 5 s.
    */
   static List<Fish.Species> species;
   static List<float[]> riverZones;
   static List<float[]> noFishZones;
   static long speciesTry;

   /**
    * Returns true at once when species are cached. Otherwise it reads the Lua array, builds one
    * Species per table entry that has a string itemType, and stores the list only when at least
    * one species was built. Every failure path leaves species null, so later ticks retry.
    */
   static boolean loadSpecies() {
      if (species != null) {
         return true;
      } else {
         long now = System.currentTimeMillis();
         if (now - speciesTry < 5000L) {
            return false;
         } else {
            speciesTry = now;

            try {
               List<Fish.Species> out = new ArrayList<>();
               Object t = LuaManager.getTableObject("Fishing.fishes");
               if (!(t instanceof KahluaTable)) {
                  return false;
               } else {
                  KahluaTable fishes = (KahluaTable)t;

                  // Lua arrays are 1-based, so indices run from 1 through len.
                  for (int idx = 1; idx <= fishes.len(); idx++) {
                     Object o = fishes.rawget(idx);
                     if (o instanceof KahluaTable) {
                        KahluaTable sp = (KahluaTable)o;
                        Fish.Species f = new Fish.Species();
                        f.type = sp.rawget("itemType") instanceof String ? (String)sp.rawget("itemType") : null;
                        if (f.type != null) {
                           f.river = Boolean.TRUE.equals(sp.rawget("isRiver"));
                           f.lake = Boolean.TRUE.equals(sp.rawget("isLake"));
                           f.predator = Boolean.TRUE.equals(sp.rawget("isPredator"));
                           // Missing or non-numeric fields take defaults: length 10–30 and max
                           // weight 1.
                           f.minL = num(sp.rawget("minLength"), 10.0F);
                           f.maxL = num(sp.rawget("maxLength"), 30.0F);
                           f.maxW = num(sp.rawget("maxWeight"), 1.0F);
                           float lure = 0.0F;
                           // Sums only positive numeric lure values. For example, lures of 0.5,
                           // 1.5 and -1 give 2.0; a record with no lure table gets the 0.2 floor
                           // below.
                           if (sp.rawget("lure") instanceof KahluaTable) {
                              KahluaTableIterator it = ((KahluaTable)sp.rawget("lure")).iterator();

                              while (it.advance()) {
                                 if (it.getValue() instanceof Double && (Double)it.getValue() > 0.0) {
                                    lure += ((Double)it.getValue()).floatValue();
                                 }
                              }
                           }

                           f.weight = Math.max(0.2F, lure);
                           // Entries that are not tables stay at length 0, weight 0 and a null
                           // size; chance then treats a null size like Small.
                           if (sp.rawget("fishesSizeData") instanceof KahluaTable
                              && ((KahluaTable)sp.rawget("fishesSizeData")).len() > 0) {
                              KahluaTable sd = (KahluaTable)sp.rawget("fishesSizeData");
                              int n = sd.len();
                              f.lengths = new float[n];
                              f.weights = new float[n];
                              f.sizes = new String[n];

                              for (int i = 0; i < n; i++) {
                                 if (sd.rawget(i + 1) instanceof KahluaTable) {
                                    KahluaTable e = (KahluaTable)sd.rawget(i + 1);
                                    f.lengths[i] = num(e.rawget("length"), f.minL);
                                    f.weights[i] = num(e.rawget("weight"), 0.2F);
                                    f.sizes[i] = e.rawget("size") instanceof String ? (String)e.rawget("size") : "Small";
                                 }
                              }
                           }

                           // Name matching sets the preferred depth: catfish, drum and paddle
                           // species sit near the floor (0.05), bait near the surface (0.85),
                           // predators at 0.45 and the rest at 0.55.
                           String name = f.type.toLowerCase();
                           f.depthPref = name.contains("catfish")
                              || name.contains("drum")
                              || name.contains("paddle")
                              ? 0.05F
                              : (name.contains("bait") ? 0.85F : (f.predator ? 0.45F : 0.55F));
                           out.add(f);
                        }
                     }
                  }

                  if (out.isEmpty()) {
                     return false;
                  } else {
                     // Zones are read before species is assigned, so an exception here leaves
                     // species null and the whole load is retried.
                     riverZones = zones("Fishing.RiverZones");
                     noFishZones = zones("Fishing.NoFishZones");
                     species = out;
                     SyleVex.once("peixes: " + out.size() + " especies da pesca");
                     return true;
                  }
               }
            } catch (Throwable ex) {
               SyleVex.log("peixes: tabela da pesca indisponivel: " + ex);
               return false;
            }
         }
      }
   }

   /**
    * Only Double values are accepted, as Kahlua numbers arrive as Double; anything else, including
    * null, yields the default.
    */
   static float num(Object o, float d) {
      return o instanceof Double ? ((Double)o).floatValue() : d;
   }

   /**
    * Each zone becomes {x1, y1, x2, y2}, with missing corners read as 0. A missing table gives an
    * empty list rather than null.
    */
   static List<float[]> zones(String name) {
      List<float[]> out = new ArrayList<>();
      Object t = LuaManager.getTableObject(name);
      if (!(t instanceof KahluaTable)) {
         return out;
      } else {
         KahluaTable tt = (KahluaTable)t;

         for (int i = 0; i <= tt.len(); i++) {
            if (tt.rawget(i) instanceof KahluaTable) {
               KahluaTable z = (KahluaTable)tt.rawget(i);
               out.add(new float[]{num(z.rawget("x1"), 0.0F), num(z.rawget("y1"), 0.0F), num(z.rawget("x2"), 0.0F), num(z.rawget("y2"), 0.0F)});
            }
         }

         return out;
      }
   }

   /**
    * Bounds are inclusive, and a zone only matches when x1 ≤ x2 and y1 ≤ y2. A null list matches
    * nothing.
    */
   static boolean inZones(List<float[]> zones, float x, float y) {
      if (zones == null) {
         return false;
      } else {
         for (float[] z : zones) {
            if (x >= z[0] && x <= z[2] && y >= z[1] && y <= z[3]) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * One fish. x and y are tile coordinates, and z is a height on the same scale as the surface
    * and floor from waterAt. len divided by 100 gives the model scale. yaw is in degrees, phase
    * drives the tail wag, bend holds the value packBend produces, and obj is the world item object
    * that gets drawn.
    */
   static final class One {
      Fish.School school;
      float x;
      float y;
      float z;
      float vx;
      float vy;
      float vz;
      float len;
      float kg;
      String size;
      float yaw;
      float phase;
      float eat;
      float bend;
      long nextAct;
      IsoWorldInventoryObject obj;
      boolean dead;
   }

   /**
    * The fish at index 0 is treated as the lead for speed and hunting. tx/ty/tz is the shared goal
    * until retarget. fear decays from 1 toward 0, and fearX/fearY keep the last flee direction.
    * hungry is the time hunting may start, and, while prey is set, the start of the 12 s chase
    * window. cx/cy/cz is the centroid of the live fish.
    */
   static final class School {
      Fish.Species sp;
      final ArrayList<Fish.One> fish = new ArrayList<>();
      float tx;
      float ty;
      float tz;
      long retarget;
      float fear;
      float fearX;
      float fearY;
      Fish.One prey;
      long hungry;
      float cx;
      float cy;
      float cz;
   }

   /**
    * schools is changed only along the tick path. drawn is replaced by a fresh array rather than
    * edited, so a reader of the volatile field always sees one complete snapshot.
    */
   static final ArrayList<Fish.School> schools = new ArrayList<>();
   static volatile Fish.One[] drawn = new Fish.One[0];
   private static long lastSpawn;
   private static long lastNanos;
   /**
    * Scratch buffers for waterAt. A result held in one is overwritten by the next call that passes
    * the same buffer, which is why move copies surface and floor into locals.
    */
   private static final float[] col = new float[3];
   private static final float[] col2 = new float[3];

   /**
    * The per-frame order matters. threats rebuilds the list that move reads. attacks adds scares
    * that join the list on the next tick. move must finish before the draw snapshot is taken.
    */
   static void tick(IsoCell cell, IsoPlayer p) {
      settings();
      long now = System.nanoTime();
      // dt is 0 on the first call, which makes move skip, and it is capped at 0.1 s so a stall
      // cannot teleport fish. For example, a 250 ms gap still gives dt 0.1.
      float dt = lastNanos == 0L ? 0.0F : Math.min(0.1F, (float)(now - lastNanos) * 1.0E-9F);
      lastNanos = now;
      if (!loadSpecies()) {
         return;
      } else {
         float px = p.getX();
         float py = p.getY();
         long wall = System.currentTimeMillis();
         // The water-body size cache is dropped every 300000 ms (5 minutes), so bodies are
         // measured again after that.
         if (wall - bodyReset > 300000L) {
            bodySize.clear();
            bodyReset = wall;
         }

         floaters(cell, px, py, dt, wall);
         // Every 1.2 s, dead fish and far schools are pruned first, so the cap check in spawn
         // counts only the schools that remain.
         if (wall - lastSpawn > SPAWN_EVERY_MS) {
            lastSpawn = wall;
            despawn(px, py);
            if (amount() > 0.001F) {
               spawn(cell, px, py);
            } else {
               schools.clear();
            }
         }

         if (schools.isEmpty()) {
            drawn = new Fish.One[0];
         } else {
            threats(cell, p);
            attacks(cell, p);

            for (int s = 0; s < schools.size(); s++) {
               move(cell, schools.get(s), dt, wall);
            }

            // Only live fish within 40 tiles of the player are published.
            ArrayList<Fish.One> out = new ArrayList<>();

            for (Fish.School sc : schools) {
               for (Fish.One f : sc.fish) {
                  if (!f.dead && near(f, px, py, DRAW)) {
                     out.add(f);
                  }
               }
            }

            drawn = out.toArray(new Fish.One[0]);
         }
      }
   }

   /**
    * Strict squared-distance test, so a fish exactly at radius r is excluded.
    */
   static boolean near(Fish.One f, float px, float py, float r) {
      float dx = f.x - px;
      float dy = f.y - py;
      return dx * dx + dy * dy < r * r;
   }

   /**
    * Walks backwards so remove(i) does not skip the next school. Dead fish are dropped first. A
    * school then goes when it is empty or its last centroid is more than 52 tiles away (52² =
    * 2704).
    */
   static void despawn(float px, float py) {
      for (int i = schools.size() - 1; i >= 0; i--) {
         Fish.School sc = schools.get(i);
         sc.fish.removeIf(f -> f.dead);
         float dx = sc.cx - px;
         float dy = sc.cy - py;
         if (sc.fish.isEmpty() || dx * dx + dy * dy > 2704.0F) {
            schools.remove(i);
         }
      }
   }

   /**
    * Looks only at level 0. A lake object whose mod data holds the key "ppr" is treated as no lake
    * here.
    */
   static IsoObject lakeTile(IsoCell cell, int x, int y) {
      IsoObject w = Lakes.lakeObject(cell.getGridSquare(x, y, 0));
      if (w == null) {
         return null;
      } else {
         return w.hasModData() && w.getModData().rawget("ppr") != null ? null : w;
      }
   }

   /**
    * Fills out with out[0] = w[0] − w[2] and out[1] = w[0] − w[1], which callers use as surface
    * and floor, so depth is w[1] − w[2]. It returns null off the lake and where w[1] ≥ 0.999 while
    * w[2] > 0.09.
    */
   static float[] waterAt(IsoCell cell, float x, float y, float[] out) {
      if (lakeTile(cell, (int)Math.floor(x), (int)Math.floor(y)) == null) {
         return null;
      } else {
         float[] w = Lakes.column(cell, x, y, -0.5F, out);
         if (w == null) {
            return null;
         } else if (w[1] >= 0.999F && w[2] > 0.09F) {
            return null;
         } else {
            float surf = w[0];
            out[0] = surf - w[2];
            out[1] = surf - w[1];
            return out;
         }
      }
   }

   /**
    * bodySize maps Lakes.key values to the measured tile count of the water body they belong to;
    * bodyReset is when the map was last cleared.
    */
   static final int BODY_CAP = 2500;
   static final Map<Long, Integer> bodySize = new HashMap<>();
   static long bodyReset;

   // Flood-fills the connected lake tiles (up to the cap) and caches the count for every tile reached.
   static int bodySizeAt(IsoCell cell, int x, int y) {
      // A cache hit on any tile of a body that was already filled returns without searching again.
      long k0 = Lakes.key(x, y);
      Integer hit = bodySize.get(k0);
      if (hit != null) {
         return hit;
      } else {
         HashSet<Long> visited = new HashSet<>();
         ArrayDeque<long[]> queue = new ArrayDeque<>();
         visited.add(k0);
         // The start tile is counted even if it is not lake, so the result is at least 1.
         queue.add(new long[]{x, y});

         // The cap is checked once per dequeued tile, and up to four neighbours can be added after
         // that, so a large body can read up to 2503. Every tile reached stores that capped
         // number.
         while (!queue.isEmpty() && visited.size() < BODY_CAP) {
            long[] c = queue.poll();

            // Neighbour offsets by index: 0 is +x, 1 is −x, 2 is +y and 3 is −y.
            for (int i = 0; i < 4; i++) {
               int nx = (int)c[0] + (i == 0 ? 1 : (i == 1 ? -1 : 0));
               int ny = (int)c[1] + (i == 2 ? 1 : (i == 3 ? -1 : 0));
               long k = Lakes.key(nx, ny);
               if (!visited.contains(k)) {
                  IsoGridSquare sq = cell.getGridSquare(nx, ny, 0);
                  if (sq != null && Lakes.lakeObject(sq) != null) {
                     visited.add(k);
                     queue.add(new long[]{nx, ny});
                  }
               }
            }
         }

         int size = visited.size();

         for (long k : visited) {
            bodySize.put(k, size);
         }

         return size;
      }
   }

   /**
    * Adds at most one school per call. It estimates how much water lies within 34 tiles and
    * derives a school cap from it. Then it makes up to 10 attempts to find a point that is deep
    * enough, outside the no-fish zones, and fits a species.
    */
   static void spawn(IsoCell cell, float px, float py) {
      int water = 0;
      int samplesN = 48;

      for (int s = 0; s < samplesN; s++) {
         double a = rnd.nextDouble() * Math.PI * 2.0;
         // The square root of a uniform draw spreads the samples evenly over the disc's area
         // instead of bunching them at the centre.
         double r = Math.sqrt(rnd.nextDouble()) * 34.0;
         if (lakeTile(cell, (int)Math.floor(px + Math.cos(a) * r), (int)Math.floor(py + Math.sin(a) * r)) != null) {
            water++;
         }
      }

      if (water != 0) {
         // Estimated water area divided by 170 tiles, times amount, capped at 14. For example, 6
         // of 48 samples wet gives 0.125 × 3631.7 ≈ 454 tiles; 454 / 170 × 3 ≈ 8.01, which rounds
         // to 8 schools.
         int cap = Math.min(MAX_SCHOOLS, Math.round((float)((double)water / samplesN * Math.PI * 34.0 * 34.0) / 170.0F * amount()));
         if (schools.size() >= cap) {
            return;
         } else {
            for (int t = 0; t < 10; t++) {
               double a = rnd.nextDouble() * Math.PI * 2.0;
               // The spawn ring runs from 9 to 34 tiles. The radius is drawn uniformly, so
               // attempts fall more densely near the inner edge than by area.
               double r = SPAWN_MIN + rnd.nextDouble() * 25.0;
               float sx = (float)(px + Math.cos(a) * r);
               float sy = (float)(py + Math.sin(a) * r);
               int tx = (int)Math.floor(sx);
               int ty = (int)Math.floor(sy);
               if (lakeTile(cell, tx, ty) != null && !inZones(noFishZones, sx, sy)) {
                  float[] fs = waterAt(cell, sx, sy, col);
                  // Requires at least 0.22 of depth between floor and surface.
                  if (fs != null && !(fs[0] - fs[1] < 0.22F)) {
                     double ab;
                     try {
                        // If the abundance lookup throws, a middling value of 10 is used.
                        ab = FishSchoolManager.getInstance().getFishAbundance(tx, ty);
                     } catch (Throwable ex) {
                        ab = 10.0;
                     }

                     // Points with positive abundance always pass; points with zero or less still
                     // pass 40 percent of the time.
                     if (!(ab <= 0.0) || !(rnd.nextFloat() < 0.6F)) {
                        boolean river = inZones(riverZones, sx, sy);
                        int size = bodySizeAt(cell, tx, ty);
                        Fish.Species sp = pickSpecies(river, size, fs[0] - fs[1]);
                        if (sp != null) {
                           makeSchool(cell, sp, sx, sy, fs, size, (float)ab);
                           // Stops after the first species pick, even if makeSchool ends up
                           // creating no fish.
                           break;
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Bigger water bodies allow longer species: under 120 tiles the limit is 52, under 700 it is
    * 102, under 2500 it is 150, and otherwise 999. Water shallower than 0.45 caps the limit at 60.
    * The pick is a roulette over the weights of matching species.
    */
   static Fish.Species pickSpecies(boolean river, int bodySize, float depth) {
      float maxL = bodySize < 120 ? 52.0F : (bodySize < 700 ? 102.0F : (bodySize < 2500 ? 150.0F : 999.0F));
      if (depth < 0.45F) {
         maxL = Math.min(maxL, 60.0F);
      }

      float sum = 0.0F;

      for (Fish.Species s : species) {
         if ((river ? s.river : s.lake) && s.maxL <= maxL) {
            sum += s.weight;
         }
      }

      if (sum <= 0.0F) {
         return null;
      } else {
         // For example, weights 1 and 3 give sum 4; with r = 2.5, the first step leaves 1.5 and
         // the second leaves −1.5, so the second species wins. The trailing null is reached only
         // through float rounding.
         float r = rnd.nextFloat() * sum;

         for (Fish.Species s : species) {
            if ((river ? s.river : s.lake) && s.maxL <= maxL) {
               r -= s.weight;
               if (r <= 0.0F) {
                  return s;
               }
            }
         }

         return null;
      }
   }

   /**
    * School size comes from ranges based on the species' maximum length, scaled by abundance and
    * body size. For example, maxL 30 gives 5–10 fish; abundance 10 gives amt 0.6 + 0.4 × 0.8 =
    * 0.92; a roll of 8 becomes 7.36, which rounds to 7.
    */
   static void makeSchool(IsoCell cell, Fish.Species sp, float x, float y, float[] fs, int bodySize, float ab) {
      int lo;
      int hi;
      if (sp.maxL <= 12.0F) {
         lo = 8;
         hi = 16;
      } else if (sp.maxL <= 31.0F) {
         lo = 5;
         hi = 10;
      } else if (sp.maxL <= 56.0F) {
         lo = 2;
         hi = 5;
      } else if (sp.maxL <= 102.0F) {
         lo = 1;
         hi = 3;
      } else {
         lo = 1;
         hi = 2;
      }

      // amt runs from 0.6 to 1.4, reaching its top at abundance 25. Bodies under 120 tiles cut it
      // by 30 percent.
      float amt = 0.6F + Math.min(1.0F, ab / 25.0F) * 0.8F;
      if (bodySize < 120) {
         amt *= 0.7F;
      }

      int count = Math.max(1, Math.round((lo + rnd.nextInt(hi - lo + 1)) * amt));
      Fish.School sc = new Fish.School();
      sc.sp = sp;
      // A predator school cannot start hunting until 5–25 s after it spawns.
      sc.hungry = System.currentTimeMillis() + 5000L + rnd.nextInt(20000);
      boolean shallow = fs[0] - fs[1] < 0.5F;
      // room requires a body over 300 tiles and water at least 0.5 deep. It lets pickSize give Big
      // sizes a nonzero weight.
      boolean room = bodySize > 300 && !shallow;

      for (int i = 0; i < count; i++) {
         Fish.One f = new Fish.One();
         f.school = sc;
         // Each fish is jittered up to 0.75 tile from the spawn point. If the jittered spot is
         // dry, the fish falls back to the spawn point and its water column.
         f.x = x + (rnd.nextFloat() - 0.5F) * 1.5F;
         f.y = y + (rnd.nextFloat() - 0.5F) * 1.5F;
         float[] w = waterAt(cell, f.x, f.y, col2);
         if (w == null) {
            f.x = x;
            f.y = y;
            w = fs;
         }

         f.z = prefZ(sp, w[0], w[1]);
         pickSize(f, sp, shallow, room);
         float ang = rnd.nextFloat() * 6.2832F;
         f.vx = (float)Math.cos(ang) * 0.2F;
         f.vy = (float)Math.sin(ang) * 0.2F;
         f.yaw = heading(f.vx, f.vy);
         f.phase = rnd.nextFloat() * 6.28F;
         // A fish joins the school only if its item and world object could be made.
         if (makeItem(cell, f)) {
            sc.fish.add(f);
         }
      }

      if (!sc.fish.isEmpty()) {
         // center must run before newTarget, which picks goals around the centroid. newTarget also
         // overwrites col, which held fs, so fs is not read after this.
         center(sc);
         newTarget(cell, sc, System.currentTimeMillis());
         schools.add(sc);
         SyleVex.once("peixes nadando (cardumes)");
      }
   }

   /**
    * t is depthPref with a ±0.15 jitter, clamped to 0..1. For example, with floor 0, surface 1,
    * depthPref 0.55 and no jitter: lo is 0.08, hi is 0.91, and z = 0.08 + 0.83 × 0.55 ≈ 0.54. When
    * the water is too thin for the margins, the midpoint is used.
    */
   static float prefZ(Fish.Species sp, float surf, float floor) {
      float t = Math.max(0.0F, Math.min(1.0F, sp.depthPref + (rnd.nextFloat() - 0.5F) * 0.3F));
      float lo = floor + MARGIN + 0.03F;
      float hi = surf - MARGIN - 0.04F;
      return hi <= lo ? (lo + hi) * 0.5F : lo + (hi - lo) * t;
   }

   /**
    * Size weights are 80/17 for Small/Medium in shallow water and 60/30 otherwise. Big gets weight
    * only when room is set: 10 in deep water. For example, with Small, Medium and Big in a roomy
    * deep body, the sum is 100; r = 75 leaves 15 after Small and −15 after Medium, so Medium is
    * picked.
    */
   static void pickSize(Fish.One f, Fish.Species sp, boolean shallow, boolean room) {
      float w = shallow ? 80.0F : 60.0F;
      float m = shallow ? 17.0F : 30.0F;
      float b = room ? (shallow ? 3.0F : 10.0F) : 0.0F;
      if (sp.lengths != null && sp.lengths.length != 0) {
         float sum = 0.0F;

         for (String s : sp.sizes) {
            sum += chance(s, w, m, b);
         }

         float r = rnd.nextFloat() * Math.max(sum, 0.001F);
         // pick stays 0 if rounding leaves r above zero after the loop.
         int pick = 0;

         for (int i = 0; i < sp.sizes.length; i++) {
            r -= chance(sp.sizes[i], w, m, b);
            if (r <= 0.0F) {
               pick = i;
               break;
            }
         }

         f.len = sp.lengths[pick];
         f.kg = sp.weights[pick];
         f.size = sp.sizes[pick];
      } else {
         // Without size data, the length falls in the lower half of the species range and the
         // weight is 30 percent of its maximum.
         f.len = sp.minL + rnd.nextFloat() * (sp.maxL - sp.minL) * 0.5F;
         f.kg = sp.maxW * 0.3F;
         f.size = "Small";
      }
   }

   /**
    * Any size string other than "Big" or "Medium", including null, gets the Small weight w.
    */
   static float chance(String s, float w, float m, float b) {
      return "Big".equals(s) ? b : ("Medium".equals(s) ? m : w);
   }

   /**
    * Builds the species item, scaled to len/100 with a floor of 0.05, and wraps it in a world
    * object on the fish's level-0 square. place then sets the real offsets. It returns false on a
    * missing item or square, or on any exception, and makeSchool then drops the fish.
    */
   static boolean makeItem(IsoCell cell, Fish.One f) {
      try {
         InventoryItem it = InventoryItemFactory.CreateItem(f.school.sp.type);
         if (it == null) {
            return false;
         } else {
            it.setWorldScale(Math.max(0.05F, f.len / 100.0F));
            IsoGridSquare sq = cell.getGridSquare((int)Math.floor(f.x), (int)Math.floor(f.y), 0);
            if (sq == null) {
               return false;
            } else {
               IsoWorldInventoryObject o = new IsoWorldInventoryObject(it, sq, 0.5F, 0.5F, 0.0F);
               o.setSquare(sq);
               f.obj = o;
               place(cell, f);
               return true;
            }
         }
      } catch (Throwable ex) {
         SyleVex.log("peixe: item " + f.school.sp.type + " falhou: " + ex);
         return false;
      }
   }

   /**
    * Threat entries are {x, y, radius}. Scare entries are {x, y, expiry}, with expiry in
    * milliseconds since T0.
    */
   static final ArrayList<float[]> threats = new ArrayList<>();
   static final ArrayList<float[]> scares = new ArrayList<>();
   /** Base of the scare clock: times are kept relative to it, small enough for a float. */
   static final long T0 = System.currentTimeMillis();

   /**
    * Rebuilds the threat list every tick. The player counts with radius 1.6, or 3.2 while the
    * PoolPitNoFall variable is true. Live zombies within 60 tiles of the player (60² = 3600) count
    * with radius 2.6, up to 64 entries in total. Active scares count with radius 5.
    */
   static void threats(IsoCell cell, IsoPlayer p) {
      threats.clear();
      addThreat(cell, p.getX(), p.getY(), p.getVariableBoolean("PoolPitNoFall") ? 3.2F : 1.6F);
      ArrayList<IsoZombie> zl = cell.getZombieList();

      for (int i = 0; zl != null && i < zl.size() && threats.size() < 64; i++) {
         IsoZombie z = zl.get(i);
         if (z != null && !z.isDead()) {
            float dx = z.getX() - p.getX();
            float dy = z.getY() - p.getY();
            if (!(dx * dx + dy * dy > 3600.0F)) {
               addThreat(cell, z.getX(), z.getY(), 2.6F);
            }
         }
      }

      long now = System.currentTimeMillis();
      // Scares hold their expiry time, relative to T0, in the third slot; expired ones are dropped
      // before being added with radius 5.
      scares.removeIf(s -> s[2] < now - T0);

      for (float[] s : scares) {
         threats.add(new float[]{s[0], s[1], 5.0F});
      }
   }

   /**
    * Checks the point's tile and its four neighbours. It adds the threat once if any of them is
    * lake, so threats away from water are ignored.
    */
   static void addThreat(IsoCell cell, float x, float y, float r) {
      for (int i = 0; i < 5; i++) {
         int tx = (int)Math.floor(x) + (i == 1 ? 1 : (i == 2 ? -1 : 0));
         int ty = (int)Math.floor(y) + (i == 3 ? 1 : (i == 4 ? -1 : 0));
         if (lakeTile(cell, tx, ty) != null) {
            threats.add(new float[]{x, y, r});
            return;
         }
      }
   }

   /**
    * Averages only live fish. With none alive, the previous centroid is kept.
    */
   static void center(Fish.School sc) {
      float sx = 0.0F;
      float sy = 0.0F;
      float sz = 0.0F;
      int n = 0;

      for (Fish.One f : sc.fish) {
         if (!f.dead) {
            sx += f.x;
            sy += f.y;
            sz += f.z;
            n++;
         }
      }

      if (n != 0) {
         sc.cx = sx / n;
         sc.cy = sy / n;
         sc.cz = sz / n;
      }
   }

   /**
    * Makes up to 12 tries at a point 2–11 tiles from the centroid with at least 0.18 of depth. The
    * next retarget comes 6–16 s later. If every try fails, the school holds at its centroid and
    * retries in 2 s.
    */
   static void newTarget(IsoCell cell, Fish.School sc, long now) {
      for (int t = 0; t < 12; t++) {
         double a = rnd.nextDouble() * Math.PI * 2.0;
         double r = 2.0 + rnd.nextDouble() * 9.0;
         float x = (float)(sc.cx + Math.cos(a) * r);
         float y = (float)(sc.cy + Math.sin(a) * r);
         float[] w = waterAt(cell, x, y, col);
         if (w != null && !(w[0] - w[1] < 0.18F)) {
            sc.tx = x;
            sc.ty = y;
            sc.tz = prefZ(sc.sp, w[0], w[1]);
            // Species that prefer more than 0.2 of the column get a 30 percent chance, where there
            // is no ice, to aim at 0.1 below the surface.
            if (sc.sp.depthPref > 0.2F && rnd.nextFloat() < 0.3F && Ice.at(cell, x, y, 0.0F) <= 0.0F) {
               sc.tz = Math.max(sc.tz, w[0] - MARGIN - 0.05F);
            }

            sc.retarget = now + 6000L + rnd.nextInt(10000);
            return;
         }
      }

      sc.tx = sc.cx;
      sc.ty = sc.cy;
      sc.tz = sc.cz;
      sc.retarget = now + 2000L;
   }

   /**
    * Steers every live fish in one school. The goal is the school target, or the prey for a
    * hunting predator's lead. Boid neighbours, threats, school fear and nearby hunters add to it.
    * The result is speed-limited, bent away from the shore, blended into the velocity and
    * integrated. The fish is then kept between floor and surface, and its item is repositioned.
    */
   static void move(IsoCell cell, Fish.School sc, float dt, long now) {
      if (dt <= 0.0F) {
         return;
      } else {
         center(sc);
         Fish.Species sp = sc.sp;
         // Lead length in metres sets the school's pace. For example, a 40 cm lead (0.4) gives
         // cruise 0.25 + 0.36 = 0.61 and a top speed of 1.6 + 1.0 = 2.6.
         float leadLen = Math.max(0.08F, sc.fish.isEmpty() ? 0.2F : sc.fish.get(0).len / 100.0F);
         float cruise = 0.25F + Math.min(0.5F, leadLen * 0.9F);
         float maxSp = 1.6F + Math.min(1.4F, leadLen * 2.5F);
         // A new target is chosen when the timer runs out or the centroid comes within about 0.89
         // tiles of it (0.8 squared).
         if (now > sc.retarget || dist2(sc.cx, sc.cy, sc.tx, sc.ty) < 0.8F) {
            newTarget(cell, sc, now);
         }

         float flx = 0.0F;
         float fly = 0.0F;

         // Threats within 1.6 times their radius add a flee vector for the whole school, weighted
         // linearly by how close they are.
         for (float[] th : threats) {
            float dx = sc.cx - th[0];
            float dy = sc.cy - th[1];
            float d = (float)Math.sqrt(dx * dx + dy * dy);
            float reach = th[2] * 1.6F;
            if (d < reach) {
               float k = (reach - d) / reach;
               flx += dx / Math.max(d, 0.1F) * k;
               fly += dy / Math.max(d, 0.1F) * k;
            }
         }

         if (flx == 0.0F && fly == 0.0F) {
            // With no threat in reach, fear falls at 0.35 per second, so about 2.9 s from 1 to 0,
            // while the last flee direction is kept.
            sc.fear = Math.max(0.0F, sc.fear - dt * 0.35F);
         } else {
            sc.fear = 1.0F;
            sc.fearX = flx;
            sc.fearY = fly;
         }

         // hunt runs before the fish loop, so the lead steers toward prey picked or cleared this
         // tick.
         hunt(sc, now);
         float sep = 0.12F + leadLen * 0.6F;

         for (int i = 0; i < sc.fish.size(); i++) {
            Fish.One f = sc.fish.get(i);
            if (!f.dead) {
               float[] w = waterAt(cell, f.x, f.y, col);
               if (w == null) {
                  // A fish found outside water is marked dead; despawn removes it later.
                  f.dead = true;
               } else {
                  float surf = w[0];
                  float floor = w[1];
                  float gz;
                  float gx;
                  float gy;
                  if (sp.predator && sc.prey != null && !sc.prey.dead && i == 0) {
                     gx = sc.prey.x - f.x;
                     gy = sc.prey.y - f.y;
                     gz = sc.prey.z - f.z;
                  } else {
                     gx = sc.tx - f.x;
                     gy = sc.ty - f.y;
                     gz = sc.tz - f.z;
                  }

                  float gl = (float)Math.sqrt(gx * gx + gy * gy) + 1.0E-4F;
                  // The pull toward the goal pulses between 60 and 100 percent of cruise. The
                  // per-fish phase keeps schoolmates out of step. Vertical pull is clamped to
                  // ±0.15.
                  float cur = cruise * (0.6F + 0.4F * (float)Math.sin(now * 7.0E-4 + f.phase));
                  float ax = gx / gl * cur;
                  float ay = gy / gl * cur;
                  float az = Math.max(-0.15F, Math.min(0.15F, gz * 0.6F));
                  float sx = 0.0F;
                  float sy = 0.0F;
                  float sz = 0.0F;
                  float ux = 0.0F;
                  float uy = 0.0F;
                  float mx = 0.0F;
                  float my = 0.0F;
                  int n = 0;

                  // Boids: separation, alignment and cohesion with nearby schoolmates.
                  for (Fish.One b : sc.fish) {
                     if (b != f && !b.dead) {
                        float dx = f.x - b.x;
                        float dy = f.y - b.y;
                        // Vertical gaps are stretched by 2.45, so fish stacked close in height
                        // still count as neighbours within the 3-tile range (d2 ≤ 9).
                        float dz = (f.z - b.z) * 2.45F;
                        float d2 = dx * dx + dy * dy + dz * dz;
                        if (!(d2 > 9.0F)) {
                           n++;
                           ux += b.vx;
                           uy += b.vy;
                           mx += b.x;
                           my += b.y;
                           if (d2 < sep * sep) {
                              float d = (float)Math.sqrt(d2) + 1.0E-4F;
                              float push = (sep - d) / sep;
                              sx += dx / d * push;
                              sy += dy / d * push;
                              sz += dz / d * push * 0.3F;
                           }
                        }
                     }
                  }

                  if (n > 0) {
                     // Alignment steers by half the gap to the neighbours' mean velocity; cohesion
                     // steers by 0.35 of the gap to their mean position.
                     ax += (ux / n - f.vx) * 0.5F + (mx / n - f.x) * 0.35F;
                     ay += (uy / n - f.vy) * 0.5F + (my / n - f.y) * 0.35F;
                  }

                  float hx = ax + sx * 1.6F;
                  float hy = ay + sy * 1.6F;
                  float hz = az + sz;
                  float threat = 0.0F;

                  // Threats inside their real radius push much harder than the school-wide flee,
                  // up to 1.5 times top speed. They also drive the fish down by up to 0.25. threat
                  // keeps the strongest closeness.
                  for (float[] th : threats) {
                     float dx = f.x - th[0];
                     float dy = f.y - th[1];
                     float d = (float)Math.sqrt(dx * dx + dy * dy);
                     if (d < th[2]) {
                        float k = (th[2] - d) / th[2];
                        hx += dx / Math.max(d, 0.1F) * maxSp * k * 1.5F;
                        hy += dy / Math.max(d, 0.1F) * maxSp * k * 1.5F;
                        hz -= 0.25F * k;
                        threat = Math.max(threat, k);
                     }
                  }

                  if (sc.fear > 0.0F) {
                     float fl = (float)Math.sqrt(sc.fearX * sc.fearX + sc.fearY * sc.fearY) + 1.0E-4F;
                     hx += sc.fearX / fl * maxSp * 0.6F * sc.fear;
                     hy += sc.fearY / fl * maxSp * 0.6F * sc.fear;
                  }

                  // Fish whose school is being hunted flee a predator lead within 1.8 tiles,
                  // counted as a threat of 0.8.
                  for (Fish.School se : schools) {
                     if (se != sc && se.sp.predator && se.prey != null && se.prey.school == sc) {
                        Fish.One pr = se.fish.isEmpty() ? null : se.fish.get(0);
                        if (pr != null) {
                           float dx = f.x - pr.x;
                           float dy = f.y - pr.y;
                           float d = (float)Math.sqrt(dx * dx + dy * dy);
                           if (d < 1.8F) {
                              hx += dx / Math.max(d, 0.1F) * maxSp;
                              hy += dy / Math.max(d, 0.1F) * maxSp;
                              threat = Math.max(threat, 0.8F);
                           }
                        }
                     }
                  }

                  // Fleeing fish may use top speed, a hunting lead may use 80 percent of it, and
                  // calm fish are held to 1.4 times cruise.
                  float lim = threat > 0.05F || sc.fear > 0.3F ? maxSp : (sc.prey != null && i == 0 ? maxSp * 0.8F : cruise * 1.4F);
                  float hl = (float)Math.sqrt(hx * hx + hy * hy);
                  if (hl > lim) {
                     hx *= lim / hl;
                     hy *= lim / hl;
                     hl = lim;
                  }

                  float lookAhead = 0.5F + hl * 0.6F;
                  // Heading into the shore: try directions fanning out to either side, nearest first.
                  if (hl > 0.001F && !swimmable(cell, f.x + hx / hl * lookAhead, f.y + hy / hl * lookAhead, f.z)) {
                     // Tries headings 36, 72, 108 and 144 degrees off the original, on both sides,
                     // at the same speed. The nearest angle with open water wins, and on a tie the
                     // side tried first is kept. If none is open, the fish reverses.
                     double ang0 = Math.atan2(hy, hx);
                     float bestScore = -1.0F;
                     float bx = -hx;
                     float by = -hy;

                     for (int k = 1; k <= 4; k++) {
                        for (int side = -1; side <= 1; side += 2) {
                           double a = ang0 + side * k * Math.PI / 5.0;
                           float ca = (float)Math.cos(a);
                           float sa = (float)Math.sin(a);
                           if (swimmable(cell, f.x + ca * lookAhead, f.y + sa * lookAhead, f.z)) {
                              float score = 5 - k;
                              if (score > bestScore) {
                                 bestScore = score;
                                 bx = ca * hl;
                                 by = sa * hl;
                              }
                           }
                        }

                        if (bestScore > 0.0F) {
                           break;
                        }
                     }

                     hx = bx;
                     hy = by;
                  }

                  // Velocity moves toward the desired vector at 2.2 per second, or 6 under threat,
                  // capped at 1. For example, at dt 0.05 the blend factors are 0.11 and 0.3.
                  float steer = Math.min(1.0F, (threat > 0.05F ? 6.0F : 2.2F) * dt);
                  f.vx = f.vx + (hx - f.vx) * steer;
                  f.vy = f.vy + (hy - f.vy) * steer;
                  f.vz = f.vz + (hz - f.vz) * steer;
                  float speed = (float)Math.sqrt(f.vx * f.vx + f.vy * f.vy);
                  if (speed > lim) {
                     f.vx *= lim / speed;
                     f.vy *= lim / speed;
                     speed = lim;
                  }

                  // The move is accepted only onto water deeper than 0.12. Otherwise the fish
                  // bounces back at 30 percent of its speed and stays put this tick.
                  float nx = f.x + f.vx * dt;
                  float ny = f.y + f.vy * dt;
                  float[] nw = waterAt(cell, nx, ny, col2);
                  if (nw != null && nw[0] - nw[1] > 0.120000005F) {
                     f.x = nx;
                     f.y = ny;
                     surf = nw[0];
                     floor = nw[1];
                  } else {
                     f.vx *= -0.3F;
                     f.vy *= -0.3F;
                  }

                  // Depth is clamped between margins. Ice lowers the ceiling by ICE_GAP but never
                  // below the floor margin.
                  float lo = floor + MARGIN;
                  float hi = surf - MARGIN;
                  boolean iced = Ice.at(cell, f.x, f.y, 0.0F) > 0.0F;
                  if (iced) {
                     hi = Math.max(lo, hi - ICE_GAP);
                  }

                  f.z = Math.max(lo, Math.min(hi, f.z + f.vz * dt));
                  if (speed > 0.02F) {
                     // Yaw turns only while the fish moves faster than 0.02, and turns faster
                     // under threat.
                     f.yaw = turn(f.yaw, heading(f.vx, f.vy), dt * (threat > 0.05F ? 9.0F : 3.5F));
                  }

                  // The wag phase advances at 4 radians per second plus 9 times the speed.
                  f.phase = f.phase + dt * (4.0F + speed * 9.0F);
                  if (!iced) {
                     surfaceAction(f, surf, speed, threat, now);
                  }

                  place(cell, f);
               }
            }
         }
      }
   }

   /**
    * Acts only on fish within 0.28 of the surface. A panicked, fast fish within 0.15 of the
    * surface has a 0.6 percent chance per tick to splash. Otherwise the first call arms a 4–34 s
    * timer. When the timer is due, it is rearmed for 15–60 s, and a calm fish either makes a big
    * splash with bubbles and sound (22 percent) or a small ripple. Splash size grows with length,
    * capped at 1.5 m.
    */
   static void surfaceAction(Fish.One f, float surf, float speed, float threat, long now) {
      if (!(surf - f.z > 0.28F)) {
         float g = Math.min(1.5F, f.len / 100.0F);
         if (threat > 0.4F && speed > 0.8F && surf - f.z < 0.15F && rnd.nextFloat() < 0.006F) {
            Ripples.splash(f.x, f.y, 0.12F + g * 0.35F);
         } else if (f.nextAct == 0L) {
            f.nextAct = now + 4000L + rnd.nextInt(30000);
         } else if (!(now < f.nextAct)) {
            f.nextAct = now + 15000L + rnd.nextInt(45000);
            if (rnd.nextFloat() < 0.22F && threat < 0.1F) {
               Ripples.splash(f.x, f.y, 0.25F + g * 0.6F);
               Bubbles.splash(f.x, f.y, surf, 0.2F + g * 0.6F);
               Ripples.sound(null, f.x, f.y, surf, "PoolPitSplashSmall");
            } else {
               Ripples.splash(f.x, f.y, 0.1F + g * 0.3F);
            }

            SyleVex.once("peixes fazem ondas na superficie");
         }
      }
   }

   /**
    * Only predator schools with fish hunt, led by the fish at index 0. A chase lasts until the
    * prey dies or 12 s pass after sc.hungry, which is set to the moment the prey was picked.
    */
   static void hunt(Fish.School sc, long now) {
      if (sc.sp.predator) {
         if (!sc.fish.isEmpty()) {
            Fish.One lead = sc.fish.get(0);
            if (sc.prey != null) {
               if (!sc.prey.dead && now <= sc.hungry + 12000L) {
                  float dx = sc.prey.x - lead.x;
                  float dy = sc.prey.y - lead.y;
                  float dz = (sc.prey.z - lead.z) * 2.45F;
                  // A catch needs the 3D distance, with vertical stretched by 2.45, under 0.3
                  // (0.09 squared). The next hunt then waits 20–60 s; a lost chase waits 15–45 s.
                  if (dx * dx + dy * dy + dz * dz < 0.09F) {
                     sc.prey.dead = true;
                     Blood.add(sc.prey.x, sc.prey.y, sc.prey.z, 0.03F);
                     Ripples.splash(sc.prey.x, sc.prey.y, 0.15F);
                     sc.prey = null;
                     sc.hungry = now + 20000L + rnd.nextInt(40000);
                     SyleVex.once("peixe predador comeu");
                  }
               } else {
                  sc.prey = null;
                  sc.hungry = now + 15000L + rnd.nextInt(30000);
               }
            } else if (!(now < sc.hungry)) {
               Fish.One target = null;
               float best = 16.0F;

               for (Fish.School other : schools) {
                  if (other != sc) {
                     for (Fish.One c : other.fish) {
                        if (!c.dead && !(c.len > lead.len * 0.45F)) {
                           float dx = c.x - lead.x;
                           float dy = c.y - lead.y;
                           float dist = dx * dx + dy * dy;
                           if (dist < best) {
                              best = dist;
                              target = c;
                           }
                        }
                     }
                  }
               }

               if (target != null) {
                  sc.prey = target;
                  sc.hungry = now;
               } else {
                  sc.hungry = now + 8000L;
               }
            }
         }
      }
   }

   /**
    * Open water deeper than 0.14 with z more than 0.025 above the floor. It uses col2, so a
    * caller's col result survives.
    */
   static boolean swimmable(IsoCell cell, float x, float y, float z) {
      float[] w = waterAt(cell, x, y, col2);
      if (w == null) {
         return false;
      } else if (!(w[0] - w[1] > 0.14F)) {
         return false;
      } else {
         return z > w[1] + 0.025F;
      }
   }

   static float dist2(float ax, float ay, float bx, float by) {
      return (ax - bx) * (ax - bx) + (ay - by) * (ay - by);
   }

   /**
    * Gives degrees with 0 toward −y, 90 toward +x and 180 toward +y.
    */
   static float heading(float dx, float dy) {
      return (float)Math.toDegrees(Math.atan2(dx, -dy));
   }

   /**
    * Wraps the difference into −180..180 so turns take the short way. For example, going from 350
    * to 10 gives diff 20. The result is not normalised to 0..360.
    */
   static float turn(float from, float to, float k) {
      float diff = ((to - from) % 360.0F + 540.0F) % 360.0F - 180.0F;
      return from + diff * Math.min(1.0F, k);
   }

   /**
    * When the fish crosses into a new tile, the object moves to the level-0 square there; without
    * a square it keeps its old one. Offsets are the position minus the square origin, and height
    * adds a relief correction scaled by STOREY. The tail wag swings 1.5 degrees plus up to 3 more
    * with speed, and the bend amount runs from 0.3 toward 1 as speed rises.
    */
   static void place(IsoCell cell, Fish.One f) {
      IsoWorldInventoryObject o = f.obj;
      if (o != null) {
         int tx = (int)Math.floor(f.x);
         int ty = (int)Math.floor(f.y);
         IsoGridSquare osq = o.getSquare();
         if (osq == null || osq.getX() != tx || osq.getY() != ty) {
            IsoGridSquare nsq = cell.getGridSquare(tx, ty, 0);
            if (nsq != null) {
               o.setSquare(nsq);
               osq = nsq;
            }
         }

         if (osq != null) {
            o.xoff = f.x - osq.getX();
            o.yoff = f.y - osq.getY();
            o.zoff = f.z - osq.getZ() + SyleVex.waterReliefFix(f.x, f.y, f.z) / SyleVex.STOREY;
            InventoryItem item = o.getItem();
            if (item != null) {
               float spd = (float)Math.sqrt(f.vx * f.vx + f.vy * f.vy);
               float wag = (float)Math.sin(f.phase) * (1.5F + Math.min(3.0F, spd * 2.5F));
               item.worldZRotation = f.yaw + wag + yawOffset();
               item.worldYRotation = aliveRoll();
               item.worldXRotation = 0.0F;
               f.bend = packBend(f.yaw, f.phase, Math.min(1.0F, 0.3F + spd * 1.4F));
            }
         }
      }
   }

   // Packs heading, swim phase and bend amount into one float, a byte each.
   static float packBend(float yaw, float phase, float amt) {
      double r = Math.toRadians(yaw);
      // Each byte is masked into 0..255, so a negative heading or a phase past one cycle wraps
      // around. The largest sum, 255 + 256 × 255 + 65536 × 255 = 16777215, is exact in a float.
      // For example, head 64, anim 0 and amt 1 give 16711744.
      int head = (int)Math.round(Math.atan2(Math.cos(r), -Math.sin(r)) / (Math.PI * 2) * 256.0);
      int anim = (int)Math.round(phase / (Math.PI * 2) * 256.0);
      int a = Math.max(0, Math.min(255, Math.round(amt * 255.0F)));
      return (head & 0xFF) + 256.0F * (anim & 0xFF) + 65536.0F * a;
   }

   /**
    * Keys compare by identity, so each item instance has its own entry. Each individual call on
    * the map is synchronized.
    */
   private static final Map<InventoryItem, Float> bendByItem = Collections.synchronizedMap(new IdentityHashMap<>());

   /**
    * Returns null for a null item or one not drawn in the latest inject.
    */
   static Float bendOf(InventoryItem it) {
      return it == null ? null : bendByItem.get(it);
   }

   /**
    * Set by beginItem only when the argument is an InventoryItem; set back to null by endItem.
    */
   static volatile InventoryItem capturingItem;

   public static void beginItem(Object it) {
      capturingItem = it instanceof InventoryItem ? (InventoryItem)it : null;
   }

   public static void endItem() {
      capturingItem = null;
   }

   /**
    * Rounds the setting to whole quarter turns; the default of 2 gives 180 degrees.
    */
   static float yawOffset() {
      return 90.0F * Math.round(flip == null ? YAW_STEPS : flip.get());
   }

   /**
    * The default of −1 gives a −90 degree roll, which kill also stores for dead fish.
    */
   static float aliveRoll() {
      return 90.0F * Math.round(roll == null ? ROLL_STEPS : roll.get());
   }

   /**
    * Reads drawn once into a local, so the loop walks one snapshot even if tick publishes a new
    * one. The bend map is rebuilt from that snapshot alone. Any exception is swallowed, and the
    * frame keeps whatever was already added.
    */
   public static void inject(Object frame) {
      try {
         if (frame instanceof Frame) {
            Fish.One[] drawn = Fish.drawn;
            bendByItem.clear();

            for (Fish.One f : drawn) {
               if (!f.dead && f.obj != null && f.obj.getSquare() != null) {
                  ((Frame)frame).modelItems.add(f.obj);
                  InventoryItem it = f.obj.getItem();
                  if (it != null) {
                     bendByItem.put(it, f.bend);
                  }
               }
            }

            if (drawn.length > 0) {
               SyleVex.once("peixes desenhados (Models.snapshot)");
            }
         }
      } catch (Throwable ex) {
      }
   }

   /**
    * Tracks one dead fish item as it rises: z0 is its height when found, v its rising speed and
    * roll0 its starting roll.
    */
   static final class Floater {
      float z0;
      float v;
      float roll0;
   }

   /**
    * RISE_ACC and RISE_MAX give acceleration and top rising speed per second. FLOAT_REACH is the
    * scan half-width in tiles.
    */
   static final IdentityHashMap<IsoWorldInventoryObject, Fish.Floater> floaters = new IdentityHashMap<>();
   static final float RISE_MAX = 0.32F;
   static final float RISE_ACC = 0.22F;
   static final int FLOAT_REACH = 26;
   private static long lastFloatScan;
   /**
    * Floaters have their own scratch buffers, so they never overwrite col or col2.
    */
   private static final float[] fcol = new float[3];
   private static final float[] fwave = new float[3];

   // Dead fish items rise to the surface, turning over as they go, then ride the waves.
   static void floaters(IsoCell cell, float px, float py, float dt, long now) {
      // The world is scanned for new floaters at most every 200 ms; tracked ones move every tick.
      if (now - lastFloatScan > 200L) {
         lastFloatScan = now;
         scanFloaters(cell, px, py);
      }

      if (!floaters.isEmpty()) {
         Iterator<Map.Entry<IsoWorldInventoryObject, Fish.Floater>> it = floaters.entrySet().iterator();

         while (it.hasNext()) {
            Map.Entry<IsoWorldInventoryObject, Fish.Floater> en = it.next();
            IsoWorldInventoryObject o = en.getKey();
            Fish.Floater fl = en.getValue();
            IsoGridSquare sq = o.getSquare();
            InventoryItem item = o.getItem();
            // An entry is dropped when its object has no square or item, is no longer listed on
            // its square, or has left the water.
            if (sq == null || item == null || !sq.getWorldObjects().contains(o)) {
               it.remove();
            } else {
               float ox = sq.getX() + o.xoff;
               float oy = sq.getY() + o.yoff;
               float oz = sq.getZ() + o.zoff;
               float[] w = waterAt(cell, ox, oy, fcol);
               if (w == null) {
                  it.remove();
               } else {
                  IsoObject wo = lakeTile(cell, (int)Math.floor(ox), (int)Math.floor(oy));
                  boolean fast = wo != null && wo.hasModData() && wo.getModData().rawget("ppf") != null;
                  // sw[0] is added to the surface height, and sw[1] and sw[2] are used as slopes
                  // for tilt. The ppf mod data key on the lake tile selects the other wave mode.
                  float[] sw = Tune.waveAt(ox, oy, fast, fwave);
                  float surf = w[0] + sw[0];
                  surf -= 0.012F;
                  float nz = surf;
                  if (oz < surf - 0.002F) {
                     // From rest, v reaches 0.22 after 1 s and caps at 0.32 after about 1.45 s.
                     // Height never passes the surface, and once there the fish rides the wave
                     // height.
                     fl.v = Math.min(RISE_MAX, fl.v + RISE_ACC * dt);
                     nz = Math.min(surf, oz + fl.v * dt);
                     Blood.add(ox, oy, nz, 0.01F * dt);
                  }

                  o.zoff = nz - sq.getZ();
                  // f is the fraction of the rise from z0 to the surface, eased by smoothstep. For
                  // example, halfway gives 0.5 and adds 82.5 of the 165 degrees of flip. If the
                  // start was already within 0.01 of the surface, f is 1 at once.
                  float f = surf - fl.z0 > 0.01F ? Math.max(0.0F, Math.min(1.0F, (nz - fl.z0) / (surf - fl.z0))) : 1.0F;
                  f = f * f * (3.0F - 2.0F * f);
                  float fzx = (float)Math.toDegrees(Math.atan(sw[2])) * 1.3F;
                  float fzy = (float)Math.toDegrees(Math.atan(sw[1])) * 1.3F;
                  item.worldYRotation = fl.roll0 + 165.0F * f + fzy * f;
                  item.worldXRotation = fzx * f;
               }
            }
         }
      }
   }

   /**
    * Visits 53 × 53 tiles on levels −1 and 0 (5618 squares) around the player. It starts tracking
    * any world item whose mod data has the key ppFish. The starting roll comes from ppRoll if it
    * is a number, otherwise from aliveRoll.
    */
   static void scanFloaters(IsoCell cell, float px, float py) {
      int cx = (int)Math.floor(px);
      int cy = (int)Math.floor(py);

      for (int z = -1; z <= 0; z++) {
         for (int y = cy - FLOAT_REACH; y <= cy + FLOAT_REACH; y++) {
            for (int x = cx - FLOAT_REACH; x <= cx + FLOAT_REACH; x++) {
               IsoGridSquare sq = cell.getGridSquare(x, y, z);
               if (sq != null) {
                  ArrayList<IsoWorldInventoryObject> objs = sq.getWorldObjects();
                  if (objs != null && !objs.isEmpty()) {
                     for (int i = 0; i < objs.size(); i++) {
                        IsoWorldInventoryObject o = objs.get(i);
                        if (o != null && !floaters.containsKey(o)) {
                           InventoryItem it = o.getItem();
                           if (it != null && it.hasModData() && it.getModData().rawget("ppFish") != null) {
                              Fish.Floater fl = new Fish.Floater();
                              fl.z0 = sq.getZ() + o.zoff;
                              fl.roll0 = it.getModData().rawget("ppRoll") instanceof Double
                                 ? ((Double)it.getModData().rawget("ppRoll")).floatValue()
                                 : aliveRoll();
                              floaters.put(o, fl);
                              SyleVex.once("peixe morto subindo e boiando");
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * NaN means no reading yet, so the first value only primes the change detection. rayUsed holds
    * the timestamp of the last ray consumed.
    */
   static float lastShot = Float.NaN;
   static float lastSwing = Float.NaN;
   static long rayUsed;

   /**
    * A fresh ray from ShotRay is handled first. A change in the PoolPitShot variable then fires
    * the mouse-pick path, unless a ray was handled within the last 1.5 s. A change in PoolPitSwing
    * triggers a swing.
    */
   static void attacks(IsoCell cell, IsoPlayer p) {
      if (ShotRay.fresh(rayUsed)) {
         rayUsed = ShotRay.at;
         rayShot(cell);
      }

      float shot = p.getVariableFloat("PoolPitShot", 0.0F);
      if (!Float.isNaN(lastShot) && shot != lastShot) {
         long wall = System.currentTimeMillis();
         if (rayUsed == 0L || wall - rayUsed > 1500L) {
            shot(cell);
         }
      }

      lastShot = shot;
      float melee = p.getVariableFloat("PoolPitSwing", 0.0F);
      if (!Float.isNaN(lastSwing) && melee != lastSwing) {
         swing(cell, p);
      }

      lastSwing = melee;
   }

   /**
    * Uses the aim pick if present, else the plain pick. For each fish, t is the negated projection
    * of its offset onto the pick direction, with height scaled by STOREY. Fish with t in −3..60
    * whose perpendicular distance is under the hit radius are candidates, and the largest t wins.
    * A scare is placed at the pick point whether or not a fish is hit.
    */
   static void shot(IsoCell cell) {
      try {
         MousePick.Hit h = MousePick.aimHit;
         if (h == null) {
            h = MousePick.hit;
         }

         if (h == null) {
            return;
         }

         double ox = h.x();
         double oy = h.y();
         double oup = h.z() * SyleVex.STOREY;
         double dx = h.dirX();
         double dy = h.dirY();
         double dup = h.dirUp();
         Fish.One best = null;
         double bestT = -1.0E9;

         for (Fish.School sc : schools) {
            for (Fish.One f : sc.fish) {
               if (!f.dead) {
                  double fx = f.x - ox;
                  double fy = f.y - oy;
                  double fup = f.z * SyleVex.STOREY;
                  double fz = fup - oup;
                  double t = -(fx * dx + fy * dy + fz * dup);
                  if (!(t < -3.0) && !(t > 60.0)) {
                     double px = fx + dx * t;
                     double py = fy + dy * t;
                     double pz = fz + dup * t;
                     double d = px * px + py * py + pz * pz;
                     // The hit radius grows with length. For example, a 40 cm fish gives 0.12 +
                     // 0.4 × 0.35 = 0.26.
                     double r = 0.12 + f.len / 100.0 * 0.35;
                     if (d < r * r && t > bestT) {
                        bestT = t;
                        best = f;
                     }
                  }
               }
            }
         }

         scareAt((float)h.x(), (float)h.y(), 4500L);
         if (best != null) {
            kill(cell, best);
         }
      } catch (Throwable ex) {
      }
   }

   /**
    * Fish height adds the relief at their tile before scaling. Candidates lie 0.3 to len + 1.5
    * along the ray, within the hit radius and not under ice; the nearest wins. The scare lands at
    * the hit fish, or at the ray's end.
    */
   static void rayShot(IsoCell cell) {
      double ox = ShotRay.ox;
      double oy = ShotRay.oy;
      double oup = ShotRay.oup;
      double dx = ShotRay.dx;
      double dy = ShotRay.dy;
      double dup = ShotRay.dup;
      double range = ShotRay.len + 1.5;
      Fish.One best = null;
      double bestT = 1.0E9;

      for (Fish.School sc : schools) {
         for (Fish.One f : sc.fish) {
            if (!f.dead) {
               double fup = (f.z + Relief.at(f.x, f.y)) * SyleVex.STOREY;
               double fx = f.x - ox;
               double fy = f.y - oy;
               double fz = fup - oup;
               double t = fx * dx + fy * dy + fz * dup;
               if (!(t < 0.3) && !(t > range)) {
                  double px = fx - dx * t;
                  double py = fy - dy * t;
                  double pz = fz - dup * t;
                  double r = 0.12 + f.len / 100.0 * 0.35;
                  if (px * px + py * py + pz * pz < r * r
                     && t < bestT
                     && Ice.at(cell, f.x, f.y, 0.0F) <= 0.0F) {
                     bestT = t;
                     best = f;
                  }
               }
            }
         }
      }

      double endT = Math.min(ShotRay.len, bestT);
      scareAt((float)(ox + dx * endT), (float)(oy + dy * endT), 4500L);
      if (best != null) {
         kill(cell, best);
      }
   }

   /**
    * Reach is the held weapon's range plus 0.25, at least 0.7, or 0.9 with no weapon. Targets must
    * lie within reach, in a forward cone of about 56.6 degrees (cosine 0.55), and between 0.08
    * below and 0.45 above the player's height (0.6 for spears). The nearest wins. A spear kills 85
    * percent of the time, anything else 50 percent. A zero facing does nothing.
    */
   static void swing(IsoCell cell, IsoPlayer p) {
      float reach = 0.9F;
      boolean spear = false;
      Object held = p.getPrimaryHandItem();
      if (held instanceof HandWeapon) {
         reach = Math.max(0.7F, ((HandWeapon)held).getMaxRange() + 0.25F);
         spear = String.valueOf(((HandWeapon)held).getType()).toLowerCase().contains("spear");
      }

      Vector2 v = p.getForwardDirection();
      float vl = (float)Math.sqrt(v.x * v.x + v.y * v.y);
      if (!(vl < 1.0E-4F)) {
         float vx = v.x / vl;
         float vy = v.y / vl;
         Fish.One best = null;
         float bd = 99.0F;
         float pz = p.getZ();

         for (Fish.School sc : schools) {
            for (Fish.One f : sc.fish) {
               if (!f.dead) {
                  float dx = f.x - p.getX();
                  float dy = f.y - p.getY();
                  float d = (float)Math.sqrt(dx * dx + dy * dy);
                  if (!(d > reach)
                     && !(d < 0.05F)
                     && !((dx * vx + dy * vy) / d < 0.55F)
                     && !(f.z < pz - 0.08F)
                     && !(f.z > pz + (spear ? 0.6F : 0.45F))
                     && d < bd) {
                     bd = d;
                     best = f;
                  }
               }
            }
         }

         // Scares the tile one step ahead for 2.5 s, whether or not a fish was struck.
         scareAt(p.getX() + vx, p.getY() + vy, 2500L);
         if (best != null && rnd.nextFloat() < (spear ? 0.85F : 0.5F)) {
            kill(cell, best);
         }
      }
   }

   static void scareAt(float x, float y, long ms) {
      // Stores the expiry as milliseconds since T0, matching the expiry check in threats.
      scares.add(new float[]{x, y, System.currentTimeMillis() - T0 + ms});
   }

   /**
    * The fish is marked dead and bloodied before the queue step, so it disappears even when mod
    * data is missing or the queue is full. The queue takes a new entry while it holds 32 or fewer,
    * so it reaches at most 33.
    */
   static void kill(IsoCell cell, Fish.One f) {
      f.dead = true;
      Blood.add(f.x, f.y, f.z, 0.08F + f.len / 100.0F * 0.25F);
      Ripples.splash(f.x, f.y, 0.5F);

      try {
         KahluaTable mod = GlobalModData.instance == null ? null : GlobalModData.instance.get("PoolPitTest");
         if (mod == null) {
            return;
         }

         KahluaTable q = Lakes.table(mod, "fishQ");
         if (q.len() > 32) {
            return;
         }

         KahluaTable e = LuaManager.platform.newTable();
         e.rawset("type", f.school.sp.type);
         e.rawset("x", (double)f.x);
         e.rawset("y", (double)f.y);
         e.rawset("len", (double)f.len);
         e.rawset("kg", (double)f.kg);
         e.rawset("size", f.size == null ? "Small" : f.size);
         e.rawset("z", (double)f.z);
         // The stored yaw includes the model offset and is wrapped into 0..360. For example, yaw
         // −100 with offset 180 gives 80.
         e.rawset("yaw", (double)(((f.yaw + yawOffset()) % 360.0F + 360.0F) % 360.0F));
         e.rawset("roll", (double)aliveRoll());
         q.rawset(q.len() + 1, e);
         SyleVex.once("peixe morto vira item");
      } catch (Throwable ex) {
         SyleVex.log("peixe morto: " + ex);
      }
   }
}
