# Run by the mod once the server has started (JalvifenManiac, SERVER_STARTED), as the server.
# Builds the smallest hospital at the config defaults' coordinates; no round is running after it.

# The round's scores: the mod reads maniac_cure $game_active (1 = a round runs) and psih $round.
scoreboard objectives add maniac_cure dummy
scoreboard objectives add psih dummy
scoreboard players set $game_active maniac_cure 0
scoreboard players set $round psih 0

# Lobby (Skins puts its mannequins here; players join at 10.5 1 21.5).
fill 3 0 14 17 0 26 minecraft:spruce_planks

# Ground floor, the entrance hall with the exit (Escape, ExitScene, SecurityPost, the first doctor start at 53 1 44).
# The yard beyond the gate (z 36..42) has a floor too. The gate's opening (x 52..54, y 1..3, z 42..43) is left
# to Escape, which seals it with barriers.
fill 42 0 36 58 0 52 minecraft:white_terracotta
fill 42 1 43 51 4 43 minecraft:white_terracotta
fill 55 1 43 58 4 43 minecraft:white_terracotta
fill 52 4 43 54 4 43 minecraft:white_terracotta
fill 42 1 44 42 4 52 minecraft:white_terracotta
fill 58 1 44 58 4 52 minecraft:white_terracotta
fill 43 1 52 57 4 52 minecraft:white_terracotta
fill 42 5 43 58 5 52 minecraft:white_concrete
setblock 50 5 48 minecraft:glowstone

# First floor, a ward around the maniac's spawn (74.5 6 61.5) and the ward cell (74.5 6 62.5), with the
# lockers at 68 6 73 and 68 6 74 (Lockers builds them). An inner wall with a wooden door parts the north
# room (the maniac's) from the south room (the doctors').
fill 64 5 56 80 5 76 minecraft:spruce_planks
fill 64 6 56 80 9 56 minecraft:white_terracotta
fill 64 6 76 80 9 76 minecraft:white_terracotta
fill 64 6 57 64 9 75 minecraft:white_terracotta
fill 80 6 57 80 9 75 minecraft:white_terracotta
fill 65 6 66 79 9 66 minecraft:white_terracotta
setblock 72 6 66 minecraft:dark_oak_door[facing=south,half=lower]
setblock 72 7 66 minecraft:dark_oak_door[facing=south,half=upper]
fill 64 10 56 80 10 76 minecraft:white_concrete

# The other two doctor starts (27 1 92 on the ground floor, 26 6 85 on the first), where a night of doctors
# spread apart or a far maniac start puts them: a small lit room around each.
# The ground-floor room reaches north under the first-floor one, so that there both floors' cells stand over each
# other and /psihhear leaks has column pairs to route sound between.
fill 24 0 83 30 0 95 minecraft:spruce_planks
fill 24 1 83 30 3 83 minecraft:white_terracotta
fill 24 1 95 30 3 95 minecraft:white_terracotta
fill 24 1 84 24 3 94 minecraft:white_terracotta
fill 30 1 84 30 3 94 minecraft:white_terracotta
fill 24 4 83 30 4 95 minecraft:white_concrete
setblock 27 4 92 minecraft:glowstone
fill 23 5 82 29 5 88 minecraft:spruce_planks
fill 23 6 82 29 8 82 minecraft:white_terracotta
fill 23 6 88 29 8 88 minecraft:white_terracotta
fill 23 6 83 23 8 87 minecraft:white_terracotta
fill 29 6 83 29 8 87 minecraft:white_terracotta
fill 23 9 82 29 9 88 minecraft:white_concrete
setblock 26 9 85 minecraft:sea_lantern

# Lit lamps in the ward's ceiling (Power swaps them for their dark twins in a blackout).
setblock 72 10 61 minecraft:sea_lantern
setblock 72 10 71 minecraft:sea_lantern
setblock 68 10 70 minecraft:glowstone
setblock 77 9 60 minecraft:light[level=15]

# Furniture of the south room: a bed (head to the north), a desk to hide under, a table for loot.
setblock 78 6 71 skniro_furniture:pale_oak_white_wood_bed[facing=north,part=head]
setblock 78 6 72 skniro_furniture:pale_oak_white_wood_bed[facing=north,part=foot]
setblock 78 6 74 skniro_furniture:pale_oak_wood_desk_cabinet[facing=west]
setblock 75 6 74 skniro_furniture:pale_oak_table[facing=north]

# A corridor on the first floor joins the doctor start room at 26 6 85 to the ward's south room: LootShuffle puts
# items, batteries and repair kits only where the doctors can walk from their starts, and the power panel on a wall
# there, 22 blocks or more from every start. Tables along the way hold the batteries and repair kits.
fill 30 5 84 73 5 86 minecraft:spruce_planks
fill 30 6 83 74 8 83 minecraft:white_terracotta
fill 30 6 87 74 8 87 minecraft:white_terracotta
fill 74 6 84 74 8 86 minecraft:white_terracotta
fill 71 5 77 73 5 83 minecraft:spruce_planks
fill 70 6 77 70 8 82 minecraft:white_terracotta
fill 74 6 77 74 8 82 minecraft:white_terracotta
fill 71 6 83 73 8 83 minecraft:air
fill 30 9 83 74 9 87 minecraft:white_concrete
fill 70 9 77 74 9 82 minecraft:white_concrete
fill 29 6 84 29 8 86 minecraft:air
fill 71 6 76 73 8 76 minecraft:air
setblock 34 6 86 skniro_furniture:pale_oak_table[facing=north]
setblock 40 6 86 skniro_furniture:pale_oak_table[facing=north]
setblock 46 6 86 skniro_furniture:pale_oak_table[facing=north]
setblock 50 6 84 skniro_furniture:pale_oak_table[facing=north]
setblock 56 6 86 skniro_furniture:pale_oak_table[facing=north]
setblock 62 6 84 skniro_furniture:pale_oak_table[facing=north]
setblock 79 6 68 skniro_furniture:pale_oak_table[facing=north]
setblock 70 6 75 skniro_furniture:pale_oak_table[facing=north]

# A stash box (in1: hold use on it, example:items/in1/pickup runs) and a key on the table (key1), each an
# interaction with the item shown over it. Entities are not saved by this host, so they are made at each start.
summon minecraft:interaction 66.5 6 68.5 {Tags:["in1"],width:0.8f,height:0.8f}
summon minecraft:item_display 66.5 6.4 68.5 {item:{id:"minecraft:iron_nugget",count:1}}
summon minecraft:interaction 75.5 7 74.5 {Tags:["key1"],width:0.5f,height:0.3f}
summon minecraft:item_display 75.5 7.1 74.5 {item:{id:"minecraft:paper",count:1,components:{"minecraft:custom_name":"Key 1"}}}

# A corridor ring on the ground floor around the fire shutter "1 юг" (FireDoors, index 1: x 61, y 1..4, z 92..94,
# across the ring's north leg). The ring goes round a solid block, so a shut shutter strands no one: an alarm, or
# the maniac cutting someone off, only drops a shutter that leaves the floor whole. Its release boxes hang on the
# inner wall's face (z 95), one on each side of the curtain.
fill 49 0 91 73 0 102 minecraft:spruce_planks
fill 49 1 91 73 4 91 minecraft:white_terracotta
fill 49 1 102 73 4 102 minecraft:white_terracotta
fill 49 1 92 49 4 101 minecraft:white_terracotta
fill 73 1 92 73 4 101 minecraft:white_terracotta
fill 53 1 95 69 4 98 minecraft:white_terracotta
fill 49 5 91 73 5 102 minecraft:white_concrete
setblock 56 5 93 minecraft:sea_lantern
setblock 67 5 93 minecraft:sea_lantern
setblock 61 5 100 minecraft:glowstone

# Phones: the security post's phone stands at a fixed spot (47.5 2 49.5); a table at the east end of the first-floor
# corridor is the chief doctor's desk (within 5 blocks of its mark, 76.5 6 89.6), where the second phone goes. A call
# from one makes the other ring.
setblock 73 6 86 skniro_furniture:pale_oak_table[facing=north]

# Decoration in the lobby that only creative players may use or hit (Decor): an armor stand and a flower pot.
summon minecraft:armor_stand 16.5 1 15.5 {Tags:["decor_stand"],Rotation:[90f,0f]}
setblock 16 1 25 minecraft:flower_pot
