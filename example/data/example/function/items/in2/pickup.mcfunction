# Run as the doctor who emptied stash box in2 (Stashes.finish), at their position.
tag @s add found_in2
say found what stash in2 held.
